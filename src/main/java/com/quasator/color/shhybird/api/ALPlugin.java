package com.quasator.color.shhybird.api;

import android.content.Intent;
import android.view.KeyEvent;

import com.quasator.color.shhybird.widget.MPhoneGapActivity;
import com.quasator.color.shhybird.widget.MWebView;

/**
 * Base class of the native plug-ins that the web page calls through MWebView's ALBridge; the bridge
 * sets the three fields before it calls a plug-in method.
 */
public class ALPlugin {

    public MPhoneGapActivity mContext;
    public MWebView appView;
    /**
     * The current call: its arguments and the page's callback.
     */
    public ALCommand mCommand;

    /**
     * Does nothing by default; a plug-in overrides it to get the results of activities it starts
     * through mContext.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Returns false, meaning the plug-in did not handle the key.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
