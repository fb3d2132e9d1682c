package com.quasator.color.shhybird.widget;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasator.color.shhybird.api.ALCallbackContext;
import com.quasator.color.shhybird.api.ALCommand;
import com.quasator.color.shhybird.api.ALPlugin;
import com.quasator.color.shhybird.api.ALWebChromeClient;

import org.json.JSONArray;

/**
 * The shell's WebView. The page reaches the native plug-ins through its one JavaScript interface,
 * ALBridge.
 */
public class MWebView extends WebView {

    public BroadcastReceiver receiver;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new ALWebChromeClient((MPhoneGapActivity) context));
        // Exposes only this object's @JavascriptInterface methods, so exec is the page's single
        // entry point.
        addJavascriptInterface(this, "ALBridge");
    }

    public void loadUrlIntoView(String url) {
        loadUrl(url);
    }

    /**
     * Creates the plug-in named by its class name and calls its public no-argument method; the
     * plug-in replies by calling the page's function named callbackId.
     */
    @JavascriptInterface
    public void exec(String plugin, String method, String argsJson, String callbackId) {
        try {
            // Any class name from the page works if it is an ALPlugin with a public no-argument
            // constructor. A new instance is made on every call, so instance fields do not carry
            // over between calls.
            ALPlugin alPlugin = Class.forName(plugin).asSubclass(ALPlugin.class).newInstance();
            alPlugin.mContext = (MPhoneGapActivity) getContext();
            alPlugin.appView = this;
            alPlugin.mCommand = new ALCommand(TextUtils.isEmpty(argsJson) ? new JSONArray() : new JSONArray(argsJson),
                    new ALCallbackContext(callbackId));
            // getMethod finds only public methods with no parameters; the arguments travel in
            // mCommand.
            alPlugin.getClass().getMethod(method).invoke(alPlugin);
        } catch (Exception e) {
            // A bad class, method or JSON string is only logged here, and the page gets no reply.
            Log.e("ALBridge", "exec " + plugin + "." + method + " failed", e);
        }
    }
}
