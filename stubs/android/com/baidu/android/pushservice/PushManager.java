package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Baidu push SDK's entry point. There is no Baidu server and the app has no
 * Baidu receiver: startWork only marks the push as started for this process, which
 * isPushEnabled then reports.
 */
public class PushManager {
    private static boolean started = false;

    public static boolean isPushEnabled(Context context) {
        return started;
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        started = true;
        if (PushSettings.debug) {
            Log.d("PushManager", "startWork " + loginType + " " + apiKey);
        }
    }
}
