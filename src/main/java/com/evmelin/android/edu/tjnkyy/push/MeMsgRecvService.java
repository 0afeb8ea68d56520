/*
 * Push engine hook that sends a Bundle tagged with engine "ME" to the push service; startWork
 * sends an empty "STRING_UID" entry.
 */
package com.evmelin.android.edu.tjnkyy.push;

import android.content.Context;
import android.os.Bundle;

public class MeMsgRecvService {

    private final String LOG_TAG = Push.APP_LOG_TAG;

    public void startWork(Context context) {
        this.broadcast(context, "STRING_UID", "");
    }

    public void onTextMessage(Context context) {

    }

    /**
     * Sends through the application context so the bundle does not depend on the caller's
     * lifetime.
     */
    private void broadcast(Context context, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        bundle.putString("STRING_ENGINE",  "ME");
        Push.notifyService(context.getApplicationContext(), bundle);
    }
}
