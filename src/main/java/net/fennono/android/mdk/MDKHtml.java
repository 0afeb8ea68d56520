/*
 * Builds a javascript: URL calling window.emitAppEvent with an event name and quoted, escaped
 * parameters. It broadcasts that URL in a bundle to receivers in the app's own package, under an
 * action made of the package name plus "_APP_WEBVIEW_RECEIVER". Nothing is sent while no context
 * is held.
 */
package net.fennono.android.mdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MDKHtml extends MDKCall {

    public Activity activity = null;
    public Context context = null;

    public MDKHtml() {
    }

    public MDKHtml(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity.getApplicationContext();
        }
    }

    public MDKHtml(Context context) {
        this.context = context.getApplicationContext();
    }

    public void sendWebViewEvent(String func, String... params) {
        if (context != null) {
            // Example: func ready with params a"b and null gives
            // javascript:window.emitAppEvent("ready", "a\"b", "").
            String url = "javascript:window." + MDKConfig.APP_WEBVIEW_FUNCTION + "(\"" + func + "\"";
            for (String p : params) {
                url += ", \"";
                if (p == null) {
                    p = "";
                }
                // Backslashes are doubled first so the backslashes added for quotes and newlines
                // are not doubled again. Carriage returns are dropped.
                p = p.replaceAll("\\\\", "\\\\\\\\");
                p = p.replaceAll("\"", "\\\\\"");
                p = p.replaceAll("\n", "\\\\n");
                p = p.replaceAll("\r", "");
                url += p + "\"";
            }
            url += ")";

            String pkg = context.getPackageName();
            Log.d("MDK", "[sendWebViewEvent] url: " + url);
            Log.d("MDK", "[sendWebViewEvent] broadcast: " + pkg + "_APP_WEBVIEW_RECEIVER");

            try {
                Intent intent = new Intent(pkg + "_APP_WEBVIEW_RECEIVER");
                intent.setPackage(pkg);
                Bundle bundle = new Bundle();
                bundle.putString(MDKConfig.APP_WEBVIEW_BUNDLE, url);
                intent.putExtras(bundle);
                // Any failure while sending is ignored, so the caller gets no sign of an
                // undelivered event.
                context.sendBroadcast(intent);
            } catch (Exception ignored) {
            }
        }
    }
}
