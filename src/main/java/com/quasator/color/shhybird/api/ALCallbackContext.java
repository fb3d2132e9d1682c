package com.quasator.color.shhybird.api;

/**
 * Names the page's JavaScript function that a plug-in calls with its reply.
 */
public class ALCallbackContext {

    /**
     * The name of the page's JavaScript function, used as given.
     */
    private final String callbackId;

    public ALCallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }
}
