package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Tencent (XG) push SDK's receiver base class. A broadcast to the subclass is
 * turned into one callback by its "type" extra: "text" (extras "content", "customContent"),
 * "register" (int "errorCode", "token"), "unregister" (int "errorCode"), "settag" or "deletetag"
 * (int "errorCode", "tagName"), "clicked" or "showed".
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        int errorCode = intent.getIntExtra("errorCode", 0);
        String tagName = intent.getStringExtra("tagName");
        if ("text".equals(type)) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content"),
                    intent.getStringExtra("customContent")));
        } else if ("register".equals(type)) {
            onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token")));
        } else if ("unregister".equals(type)) {
            onUnregisterResult(context, errorCode);
        } else if ("settag".equals(type)) {
            onSetTagResult(context, errorCode, tagName);
        } else if ("deletetag".equals(type)) {
            onDeleteTagResult(context, errorCode, tagName);
        } else if ("clicked".equals(type)) {
            // XG's click and show results carry the title and content; these are empty.
            onNotifactionClickedResult(context, new XGPushClickedResult());
        } else if ("showed".equals(type)) {
            onNotifactionShowedResult(context, new XGPushShowedResult());
        }
    }

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);
}
