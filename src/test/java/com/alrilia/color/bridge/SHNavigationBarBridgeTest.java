/*
 * Drives SHNavigationBarBridge through ALBridge.exec as the page would and checks MainActivity's
 * bar. The checks cover title text and colour, background, hiding, and the right and left items
 * with their tap callbacks. Colours come as R, G, B with an optional alpha.
 */
package com.alrilia.color.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrilia.color.MainActivity;
import com.alrilia.color.R;
import com.quasator.color.shhybird.utils.PrefUtils;
import com.quasator.color.shhybird.widget.MWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SHNavigationBarBridgeTest {

    private MainActivity activity;
    private TextView textMenu;
    private ImageView imageMenu;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        textMenu = activity.findViewById(R.id.tv_menu);
        imageMenu = activity.findViewById(R.id.iv_menu_more);
    }

    private void exec(String method, String args) {
        ((MWebView) shadowOf(activity.appView).getJavascriptInterface("ALBridge")).exec(SHNavigationBarBridge.class.getName(), method, args, "onTap");
        ShadowLooper.idleMainLooper();
    }

    private int barColor() {
        // The bar's background has to be a ColorDrawable for this cast to work.
        return ((ColorDrawable) activity.mRlActionbar.getBackground()).getColor();
    }

    @Test
    public void titleAndColoursFollowThePage() {
        exec("setTitle", "[\"Hello\"]");
        exec("setTitleColor", "[255,0,0]");
        // Three values give an opaque colour; a fourth is alpha, so [255,0,0,128] is red at alpha
        // 128.
        exec("setBackgroundColor", "[255,0,0,128]");
        assertEquals("Hello", activity.mTvFormTitle.getText().toString());
        assertEquals(Color.RED, activity.mTvFormTitle.getCurrentTextColor());
        assertEquals(Color.argb(128, 255, 0, 0), barColor());

        // Swapping the forms shows that each method accepts both three and four values.
        exec("setTitleColor", "[255,0,0,128]");
        exec("setBackgroundColor", "[255,0,0]");
        assertEquals(Color.argb(128, 255, 0, 0), activity.mTvFormTitle.getCurrentTextColor());
        assertEquals(Color.RED, barColor());

        // A single 255 gives white for both the title and the bar.
        exec("setTitleColor", "[255]");
        exec("setBackgroundColor", "[255]");
        assertEquals(Color.WHITE, activity.mTvFormTitle.getCurrentTextColor());
        assertEquals(Color.WHITE, barColor());
    }

    @Test
    public void barHidesAndShows() {
        exec("setNavigationBarHidden", "[true]");
        assertEquals(View.GONE, activity.mRlActionbar.getVisibility());
        exec("setNavigationBarHidden", "[false]");
        assertEquals(View.VISIBLE, activity.mRlActionbar.getVisibility());
    }

    @Test
    public void rightItemShowsTextOrImageAndRunsTheCallback() {
        exec("setRightItem", "[\"Edit\"]");
        assertEquals(View.VISIBLE, textMenu.getVisibility());
        assertEquals("Edit", textMenu.getText().toString());
        // The tap target is the ll_menu container, and the tap calls the page's function with no
        // arguments.
        activity.findViewById(R.id.ll_menu).performClick();
        assertEquals("javascript:onTap();", shadowOf(activity.appView).getLastLoadedUrl());

        // A second argument naming an app drawable shows the image and hides the text.
        exec("setRightItem", "[\"Edit\",\"abc_ic_menu_overflow_material\"]");
        assertEquals(View.VISIBLE, imageMenu.getVisibility());
        assertEquals(View.GONE, textMenu.getVisibility());
        assertNotNull(imageMenu.getDrawable());

        exec("clearRightItem", "[]");
        assertEquals(View.GONE, imageMenu.getVisibility());
        assertEquals(View.GONE, textMenu.getVisibility());
    }

    @Test
    public void leftItemPutsTheIconBeforeTheTitleAndRunsTheSavedCallback() {
        exec("setLeftItem", "[\"Back\",\"abc_ic_ab_back_material\"]");
        // The icon sits in the title's left compound-drawable slot, and the callback id is kept in
        // PrefUtils for the title's tap.
        assertNotNull(activity.mTvFormTitle.getCompoundDrawables()[0]);
        assertEquals("onTap", new PrefUtils(activity).getCallBackId());
        activity.mTvFormTitle.performClick();
        assertEquals("javascript:onTap();", shadowOf(activity.appView).getLastLoadedUrl());

        exec("clearLeftItem", "[]");
        assertNull(activity.mTvFormTitle.getCompoundDrawables()[0]);
    }

    @Test
    public void callsWithoutArgumentsAndTintChangeNothing() {
        // Each call with an empty array, and setTintColor, must leave the bar as onCreate set it.
        // exec logs any exception instead of throwing, so only the checks below detect a change.
        for (String method : new String[]{"setTitle", "setTitleColor", "setBackgroundColor", "setNavigationBarHidden", "setRightItem", "setTintColor"}) {
            exec(method, "[]");
        }

        assertEquals("", activity.mTvFormTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.mRlActionbar.getVisibility());
        // #3F51B5 is the bar's colour after start.
        assertEquals(Color.parseColor("#3F51B5"), barColor());
        assertEquals(View.GONE, textMenu.getVisibility());
        assertEquals(View.GONE, imageMenu.getVisibility());
        // The start page is still the last URL loaded, so none of these calls answered the page.
        assertEquals("http://localhost/mobile/search/index", shadowOf(activity.appView).getLastLoadedUrl());
    }
}
