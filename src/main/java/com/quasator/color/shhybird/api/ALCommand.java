package com.quasator.color.shhybird.api;

import org.json.JSONArray;

/**
 * One call from the web page: its arguments and the callback that receives the reply.
 */
public class ALCommand {

    /**
     * Never null when built by MWebView.exec, since an empty argsJson gives an empty array there.
     */
    private final JSONArray args;
    private final ALCallbackContext callbackContext;

    public ALCommand(JSONArray args, ALCallbackContext callbackContext) {
        this.args = args;
        this.callbackContext = callbackContext;
    }

    public JSONArray getArgs() {
        return args;
    }

    public ALCallbackContext getCallbackContext() {
        return callbackContext;
    }
}
