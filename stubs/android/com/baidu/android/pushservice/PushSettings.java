package com.baidu.android.pushservice;

/**
 * Stand-in for the Baidu push SDK's settings: the debug switch, which makes PushManager log.
 */
public class PushSettings {
    static boolean debug = false;

    public static void enableDebugMode(boolean debugEnabled) {
        debug = debugEnabled;
    }
}
