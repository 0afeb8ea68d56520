/*
 * Receives JPush callbacks and relays payloads and registration ids to the push service as Bundles
 * tagged with engine JG. Message text goes under STRING_MSG and registration ids under STRING_UID.
 * Connection changes are only logged.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

public class JiGuangMsgRecvReceiver extends JPushMessageReceiver {
    private final String LOG_TAG = Push.APP_LOG_TAG;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.e(LOG_TAG, "onMessage message=\"" + customMessage + "\"");
        this.broadcast(context, "STRING_MSG", customMessage.message);
    }

    @Override
    public void onRegister(Context context, String registrationId) {
        Log.d(LOG_TAG, "onRegister registrationId=" + registrationId);

        // Empty ids are dropped, so the service only receives non-empty registration ids.
        if (!TextUtils.isEmpty(registrationId)) this.broadcast(context, "STRING_UID", registrationId);
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.e(LOG_TAG, "onConnected " + isConnected);
    }

    private static void broadcast(Context context, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        bundle.putString("STRING_ENGINE", "JG");
        Push.notifyService(context.getApplicationContext(), bundle);
    }

    /**
     * Lets other code forward a registration id obtained elsewhere, with the same empty check and
     * JG tag as onRegister.
     */
    public static void register(Context context, String registrationId) {
        if (!TextUtils.isEmpty(registrationId)) {
            JiGuangMsgRecvReceiver.broadcast(context, "STRING_UID", registrationId);
        }
    }
}
