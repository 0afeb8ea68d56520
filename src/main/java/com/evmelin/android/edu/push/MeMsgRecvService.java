/*
 * Sends Bundles tagged with engine ME to the push service. startWork reports STRING_UID with an
 * empty value, and onTextMessage relays nothing.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;

/**
 * 消息接收器
 *
 */
public class MeMsgRecvService {
    private final String LOG_TAG = Push.APP_LOG_TAG;

    public void startWork(Context context) {
        this.broadcast(context, "STRING_UID", "");
    }

    /**
     * 接收到文字消息
     *
     * @param context
     */
    public void onTextMessage(Context context) {
    }

    private void broadcast(Context context, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        bundle.putString("STRING_ENGINE", "ME");
        Push.notifyService(context.getApplicationContext(), bundle);
    }
}
