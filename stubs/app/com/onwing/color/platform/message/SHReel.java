package com.onwing.color.platform.message;

/**
 * Stand-in for the messaging platform's reel: a source of packages that it hands to its delegate.
 */
public class SHReel {

    protected SHMsgManager _delegate;
}
