/*
 * Forwards each pushed SHResMsgM to the delegate set on the SHReel base, and drops it when none is
 * set.
 */
package com.alrilia.color.base;

import com.onwing.color.platform.message.SHReel;
import com.onwing.color.platform.message.SHResMsgM;

/**
 * 推送消息接收后，传给Reel的是SHResMsgM
 */
public class SHJPushReel extends SHReel {

    public void processPackage(SHResMsgM msg) {
        if (this._delegate != null) {
            this._delegate.processPackage(msg);
        }
    }
}
