/*
 * Wraps a private preferences file named "bridge_pref" that holds one callback id string. The
 * setter writes with apply(), which returns at once and saves in the background, and clear()
 * removes every key in that file.
 */
package com.quasator.color.shhybird.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 各种类全局变量存储
 */
public class PrefUtils {


    private Context mContext;
    private SharedPreferences mSharedPreferences;


    public PrefUtils(Context mContext) {
        this.mContext = mContext;
        mSharedPreferences = mContext.getSharedPreferences("bridge_pref", Context.MODE_PRIVATE);
    }






    /**
     * 访问接口的id
     *
     * @return
     */
    public String getCallBackId() {
        // Returns an empty string when no id was saved or after clear().
        return mSharedPreferences.getString("callback_id", "");
    }

    /**
     * 保存访问接口的id
     *
     * @param callbackId
     */
    public void setCallBackId(String callbackId) {

        mSharedPreferences.edit().putString("callback_id", callbackId).apply();
    }

    /**
     * 清除全部存储的值
     */
    public void clear() {
        mSharedPreferences.edit().clear().apply();
    }


}
