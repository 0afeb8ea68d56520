/*
 * Serves as a base for objects called from JavaScript and for MDK handlers. Each call overload
 * passes a method name and zero to nine String arguments to invoke, which finds that method by
 * reflection and returns its result as text. Subclasses add methods whose parameters are all
 * String, and may override the empty lifecycle hooks that MDK forwards.
 */
package net.fennono.android.mdk;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

public class MDKCall {

    /**
     * The number of arguments after func picks the overload and so how many String parameters the
     * target method must declare.
     */
    @JavascriptInterface
    public String call(String func) {
        return invoke(func);
    }

    @JavascriptInterface
    public String call(String func, String p1) {
        return invoke(func, p1);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2) {
        return invoke(func, p1, p2);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3) {
        return invoke(func, p1, p2, p3);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3, String p4) {
        return invoke(func, p1, p2, p3, p4);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3, String p4, String p5) {
        return invoke(func, p1, p2, p3, p4, p5);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3, String p4, String p5, String p6) {
        return invoke(func, p1, p2, p3, p4, p5, p6);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3, String p4, String p5, String p6, String p7) {
        return invoke(func, p1, p2, p3, p4, p5, p6, p7);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8) {
        return invoke(func, p1, p2, p3, p4, p5, p6, p7, p8);
    }

    @JavascriptInterface
    public String call(String func, String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9) {
        return invoke(func, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    // Calls the declared method named func taking args.length String parameters;
    // returns "" on a null result or on failure.
    public String invoke(String func, String... args) {
        String result = "";
        String message;
        // Builds a signature of args.length String types, so two arguments match only a method
        // with exactly two String parameters.
        Class<?>[] params = new Class<?>[args.length];
        for (int i = 0; i < params.length; i++) {
            params[i] = String.class;
        }

        try {
            // Only methods declared on the runtime class itself are found; inherited ones are not.
            Method method = getClass().getDeclaredMethod(func, params);
            Object[] objects = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                objects[i] = args[i];
            }
            // A null return or a void method becomes "null" here and is then mapped to "". A
            // method that returns the text "null" also yields "".
            result = String.valueOf(method.invoke(this, objects));
            if (result.equals("null"))
                result = "";
            message = result;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the result stays "", and only this log message shows it.
            message = " Invalid MDK call";
        }

        Log.d("FennoNo!", "javascript: " + func + "(" + TextUtils.join(", ", args) + ")" + " = " + message);

        return result;
    }

    public void onStop() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
