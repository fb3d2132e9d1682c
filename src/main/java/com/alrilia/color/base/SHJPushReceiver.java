/*
 * Receives push SDK broadcasts, logs each one with its extras, and acts on two of them: custom
 * messages are parsed into an SHResMsgM and passed to a shared SHJPushReel, and opened
 * notifications bring up MainActivity. Registration, received-notification, rich-push and
 * connection broadcasts are only logged, and so are unknown actions. The reel is created on the
 * first broadcast and registered with SHMsgManager, so every later message goes through that same
 * reel to its delegate.
 */
package com.alrilia.color.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.onwing.color.platform.message.SHMsgManager;
import com.onwing.color.platform.message.SHResMsgM;
import com.onwing.color.platform.message.SHRespinfo;
import com.alrilia.color.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class SHJPushReceiver extends BroadcastReceiver {
    private static final String TAG = "JPush";

    /**
     * Static so it outlives a single receiver object, since each broadcast may be handled by a new
     * instance.
     */
    private static SHJPushReel reel;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

        // Must run before the action dispatch below, because processCustomMessage calls the reel
        // without a null check.
        if (reel == null) {
            reel = new SHJPushReel();
            SHMsgManager.getInstance().setReel(reel);
        }

        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
            Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
            this.processCustomMessage(context, bundle);

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
            Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

            //打开自定义的Activity
            Log.e("push", bundle.getString("cn.jpush.android.EXTRA"));
            // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top instead of
            // stacking a new copy.
            Intent i = new Intent(context, MainActivity.class);
            // 从广播接收器启动Activity需要新任务标志
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            System.out.println(intent);

        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            // Defaults to false when the extra is absent.
            boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
            Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
        } else {
            Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    // 打印所有的 intent extra 数据
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // The two known keys hold an int and a boolean, so they are read with matching getters;
        // every other key is read as a String.
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    //解析自定义消息并交给reel处理
    private void processCustomMessage(Context context, Bundle bundle) {
        // The JSON payload is read from the EXTRA field, not from the MESSAGE field that onReceive
        // logs.
        String str = bundle.getString("cn.jpush.android.EXTRA");
        Log.i("push", String.valueOf(str));
        try {
            // A null or empty payload is skipped and never reaches the reel.
            if (!TextUtils.isEmpty(str)) {
                JSONObject jsonObject = new JSONObject(str);
                SHResMsgM msg = new SHResMsgM();
                // optString and optInt return defaults for missing keys instead of throwing, so a
                // payload with only some fields still produces a message.
                msg.setResult(jsonObject.optString("data"));
                msg.setRespinfo(new SHRespinfo(jsonObject.optInt("code"), jsonObject.optString("message")));
                msg.setResponse(jsonObject.optString("response"));

                reel.processPackage(msg);
            }

        } catch (JSONException e) {
            // Malformed JSON is only printed, and no message is passed on.
            e.printStackTrace();
        }
    }
}
