/*
 * Robolectric checks of MainActivity's shell: the bar and WebView after start, the back key
 * through the WebView's key listener, the two-icon menu, the file chooser's round trip, and
 * results and keys forwarded to plug-ins. Each test builds a new activity in start(). Plug-ins
 * come through MWebView.exec the way the page would call them, so what they see is recorded in a
 * static list.
 */
package com.alrilia.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import com.quasator.color.shhybird.api.ALPlugin;
import com.quasator.color.shhybird.api.ALWebChromeClient;
import com.quasator.color.shhybird.widget.MPhoneGapActivity;
import com.quasator.color.shhybird.widget.MWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static because exec creates ForwardedPlugin by reflection, which leaves the test no instance
     * to read; entries arrive in the order the plug-in got them.
     */
    private static final List<String> pluginSaw = new ArrayList<>();

    private MainActivity activity;

    /**
     * A page's plug-in that starts an activity for its result and listens to the keys.
     */
    public static class ForwardedPlugin extends ALPlugin {
        public void pick() {
            // Request code 7 and this plug-in are handed to the activity, which is expected to
            // route the result back to onActivityResult below.
            mContext.startActivityForResult(new Intent(Intent.ACTION_PICK), 7, this);
        }

        public void listen() {
            // After registration the activity passes its key events on to this plug-in.
            mContext.registerplugin(this);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            pluginSaw.add("result " + requestCode + " " + resultCode);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            pluginSaw.add("key " + event.getKeyCode());
            // False leaves the key unconsumed by the plug-in.
            return false;
        }
    }

    @Before
    public void start() {
        // setup() runs the create-to-resume lifecycle, so onCreate has already loaded the start
        // URL.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean pressKey(int keyCode) {
        // Reads View's private ListenerInfo to get the key listener set on the WebView and calls
        // it directly; the result says whether the key was consumed.
        Object listenerInfo = ReflectionHelpers.getField(activity.appView, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        return listener.onKey(activity.appView, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startsWithBarAndWebViewOnTheStartPage() {
        assertEquals(View.VISIBLE, activity.mRlActionbar.getVisibility());
        LinearLayout content = activity.findViewById(R.id.webview_content);
        assertSame(activity.appView, content.getChildAt(0));
        assertEquals("http://localhost/mobile/search/index", shadowOf(activity.appView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThroughTheHistoryOfOtherPages() {
        shadowOf(activity.appView).pushEntryToHistory("http://localhost/mobile/search/index");
        shadowOf(activity.appView).pushEntryToHistory("http://localhost/mobile/job/detail");

        // History ends on a page other than the start page, so back goes back once and shows no
        // dialog; ENTER is not consumed.
        assertTrue(pressKey(KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.appView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(pressKey(KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void backOnTheStartPageAsksAndCancelKeepsTheApp() {
        shadowOf(activity.appView).pushEntryToHistory("http://localhost/mobile/job/detail");
        // The start page is the current entry, so back asks to quit even though there is history
        // behind it.
        shadowOf(activity.appView).pushEntryToHistory("http://localhost/mobile/search/index");
        assertTrue(activity.appView.canGoBack());

        assertTrue(pressKey(KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出应用", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal settle before the checks; cancel must neither kill the process
        // nor go back.
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, shadowOf(activity.appView).getGoBackInvocations());
    }

    @Test
    public void backWithoutHistoryQuitsOnConfirm() {
        // A new activity has no history, so back asks at once; the positive button kills the app's
        // process.
        assertTrue(pressKey(KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void twoMenuIconsReportTheirIndex() {
        List<Integer> taps = new ArrayList<>();
        activity.setMenuClickListener(new MPhoneGapActivity.MenuClickListener() {
            @Override
            public void menuClick() {
            }

            @Override
            public void MenuIndexClick(int index) {
                taps.add(index);
            }
        });
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Two bitmaps select the two-icon layout, and each icon reports its position in the array:
        // 0, then 1.
        activity.setTwoMenu(new Bitmap[]{icon, icon});

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_two_menu).getVisibility());
        activity.findViewById(R.id.iv_menu_one).performClick();
        activity.findViewById(R.id.iv_menu_two).performClick();
        assertEquals(Arrays.asList(0, 1), taps);
    }

    @Test
    public void fileChooserAnswersThePageOnceEachTime() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                // createIntent is the only member that ALWebChromeClient calls; the others just
                // satisfy the abstract class.
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        Uri one = Uri.parse("content://images/1");
        Uri two = Uri.parse("content://images/2");
        ClipData both = ClipData.newRawUri("", one);
        // A multiple pick returns its Uris in ClipData rather than in the data field, so this
        // result carries both.
        both.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(both);

        // Three rounds: one Uri in data, two in ClipData, and a cancel without an Intent, which
        // the page should get as null. Each round opens a new chooser, so the callback is set
        // again.
        for (Intent result : new Intent[]{new Intent().setData(one), picked, null}) {
            shadowOf(activity.appView).getWebChromeClient().onShowFileChooser(activity.appView, answers::add, params);
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(5173, chooser.requestCode);
            shadowOf(activity).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            // The static callback is cleared after each answer, so no later result can answer the
            // same page callback twice.
            assertNull(ALWebChromeClient.mUploadCallbackAboveL);
        }

        assertArrayEquals(new Uri[]{one}, answers.get(0));
        assertArrayEquals(new Uri[]{one, two}, answers.get(1));
        assertNull(answers.get(2));
    }

    @Test
    public void pluginsGetTheirResultsAndKeys() {
        MWebView bridge = (MWebView) shadowOf(activity.appView).getJavascriptInterface("ALBridge");
        bridge.exec(ForwardedPlugin.class.getName(), "pick", "[]", "cb1");
        // RESULT_OK is -1, so the forwarded result reads "result 7 -1".
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        bridge.exec(ForwardedPlugin.class.getName(), "listen", "[]", "cb2");
        // KEYCODE_VOLUME_UP is 24; after listen, the activity's dispatchKeyEvent hands it to the
        // plug-in.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));

        assertEquals(Arrays.asList("result 7 -1", "key 24"), pluginSaw);
    }
}
