/*
 * Runs Billing.pay on a new thread for the channel in the channel field, logs the reply and sends
 * it to the page as an app event. Subclasses change only that field, and the thread reads it when
 * it runs.
 */
package com.evmelin.android.edu.util;

import android.app.Activity;
import android.util.Log;

import com.evmelin.android.edu.ConfigBase;
import com.evmelin.android.edu.Helper;

import pay.stub.Billing;

/**
 * Pays a signed order off the UI thread and tells the page the answer as
 * invokeAction("alipay", result).
 */
public class Alipay {
    protected String channel = Helper.JS_API_ACTION_ALIPAY;
    private Activity activity;

    public Alipay(Activity activity) {
        this.activity = activity;
    }

    public void pay(final String signedOrder) {
        new Thread() {
            @Override
            public void run() {
                // A blocking call, kept off the UI thread.
                String result = Billing.pay(channel, signedOrder);
                Log.d(ConfigBase.APP_LOG_TAG, "[" + channel + ":pay] " + result);
                // Uses the application context to send the app event.
                Helper.emitAppEvent(activity.getApplicationContext(), Helper.JS_API_EVENT_INVOKEACTION, channel, result);
            }
        }.start();
    }
}
