package com.evmelin.android.edu.util;

import android.app.Activity;

import com.evmelin.android.edu.Helper;

/**
 * Alipay's flow for WeChat Pay: the page gets invokeAction("wxpay", result).
 */
public class Wxpay extends Alipay {
    public Wxpay(Activity activity) {
        super(activity);
        // Set before pay() can run, so the worker thread sends the WeChat channel.
        channel = Helper.JS_API_ACTION_WXPAY;
    }
}
