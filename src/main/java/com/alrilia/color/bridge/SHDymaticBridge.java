/*
 * Plugin with no methods of its own; its constructor only writes a debug log line.
 */
package com.alrilia.color.bridge;

import android.util.Log;

import com.quasator.color.shhybird.api.ALPlugin;

public class SHDymaticBridge extends ALPlugin {
    public SHDymaticBridge(){
       Log.i("dbg","1111111111111111");
    }
}
