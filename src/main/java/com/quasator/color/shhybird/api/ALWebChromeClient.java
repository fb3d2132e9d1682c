/*
 * Keeps the page's file-chooser callback in a static field and opens a system chooser around the
 * page's own intent, so the activity's result handler can answer that callback.
 */
package com.quasator.color.shhybird.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens the system chooser for the page's file inputs; MPhoneGapActivity.onActivityResult answers
 * the kept callback.
 */
public class ALWebChromeClient extends WebChromeClient {

    public static ValueCallback<Uri[]> mUploadCallbackAboveL;

    private final Activity activity;

    public ALWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        mUploadCallbackAboveL = filePathCallback;
        // 5173: 文件选择的请求码
        activity.startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), null), 5173);
        // Returning true tells the WebView that this client owns filePathCallback and will answer
        // it.
        return true;
    }
}
