package com.alrilia.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quasator.color.shhybird.widget.MWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBarAndWebViewOnTheStartPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.mRlActionbar.getVisibility());
        LinearLayout content = activity.findViewById(R.id.webview_content);
        assertSame(activity.appView, content.getChildAt(0));
        assertEquals("http://localhost/mobile/search/index", shadowOf(activity.appView).getLastLoadedUrl());
    }

    @Test
    public void pageReachesBridgeMethodThroughALBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MWebView bridge = (MWebView) shadowOf(activity.appView).getJavascriptInterface("ALBridge");

        bridge.exec("com.alrilia.color.bridge.SHNavigationBarBridge", "setTitle", "[\"Hello\"]", "cb1");
        ShadowLooper.idleMainLooper();

        assertEquals("Hello", activity.mTvFormTitle.getText().toString());
    }

    @Test
    public void keysOtherThanBackReachThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object listenerInfo = ReflectionHelpers.getField(activity.appView, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");

        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        assertFalse(listener.onKey(activity.appView, KeyEvent.KEYCODE_ENTER, enter));
    }
}
