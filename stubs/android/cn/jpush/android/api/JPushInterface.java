package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the JPush SDK entry point, as the edu push code calls it. There is no JPush
 * server: the registration ID is a random UUID made once per install and kept in the stand-in's
 * own preferences; messages reach the app only through broadcasts to its JPushMessageReceiver.
 */
public class JPushInterface {
    private static boolean debug = false;

    /**
     * Always gives an ID; JPush gives none before its server registers the device.
     */
    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("registrationId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registrationId", id).apply();
        }
        return id;
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        if (debug) {
            Log.d("JPushInterface", "init " + context.getPackageName() + " as " + getRegistrationID(context));
        }
    }
}
