/*
 * Exposes call overloads taking zero to six string arguments to JavaScript; each packs its
 * arguments into the varargs pcall and returns that string to the page. Subclasses override pcall
 * to dispatch by method name and fall back to this base version, which logs the call as invalid
 * and returns an empty string.
 */
package net.fennono.android.utils;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * javascript: pcall()/call()
 */
public class MagicCall {

    /**
     * There is one overload per argument count, so the page can pass up to six strings.
     */
    @JavascriptInterface
    public String call(String method) {
        return pcall(method);
    }

    @JavascriptInterface
    public String call(String method, String parm1) {
        return pcall(method, parm1);
    }

    @JavascriptInterface
    public String call(String method, String parm1, String parm2) {
        return pcall(method, parm1, parm2);
    }

    @JavascriptInterface
    public String call(String method, String parm1, String parm2, String parm3) {
        return pcall(method, parm1, parm2, parm3);
    }

    @JavascriptInterface
    public String call(String method, String parm1, String parm2, String parm3, String parm4) {
        return pcall(method, parm1, parm2, parm3, parm4);
    }

    @JavascriptInterface
    public String call(String method, String parm1, String parm2, String parm3, String parm4, String parm5) {
        return pcall(method, parm1, parm2, parm3, parm4, parm5);
    }

    @JavascriptInterface
    public String call(String method, String parm1, String parm2, String parm3, String parm4, String parm5, String parm6) {
        return pcall(method, parm1, parm2, parm3, parm4, parm5, parm6);
    }

    public void pcallDebug(String method, String result, String... parms) {
        // With no parms the list is empty, so a call logs like javascript: quit() = followed by
        // the result.
        Log.d(MagicConfig.APP_LOG_TAG, "javascript: " + method + "(" + TextUtils.join(", ", parms) + ")" + " = " + result);
    }

    protected String pcall(String method, String... parms) {
        pcallDebug(method, "Invalid JS API call", parms);
        return "";
    }
}
