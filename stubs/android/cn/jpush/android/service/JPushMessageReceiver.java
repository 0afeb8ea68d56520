package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;

/**
 * Stand-in for the JPush SDK's receiver base class. A broadcast to the subclass is turned into
 * one callback by its "type" extra: "message" (extra "message"), "register" (extra
 * "registrationId") or "connected" (boolean extra "connected").
 */
public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("message".equals(type)) {
            onMessage(context, new CustomMessage(intent.getStringExtra("message")));
        } else if ("register".equals(type)) {
            onRegister(context, intent.getStringExtra("registrationId"));
        } else if ("connected".equals(type)) {
            onConnected(context, intent.getBooleanExtra("connected", false));
        }
    }

    public void onMessage(Context context, CustomMessage customMessage) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }
}
