/*
 * Holds the log tag the other classes pass to Log.d.
 */
package net.fennono.android.utils;

public class MagicConfig {

    static public final String APP_LOG_TAG = "FennoNo!";
}
