package net.fennono.android.utils;

import android.app.Activity;

import java.util.HashMap;

import net.fennono.android.mdk.network.HttpKit;

/**
 * Static HTTP calls of the app over mdk's HttpKit. HttpKit is made without an activity, so it
 * sends no WebView events.
 */
public class MagicUtils {

    /**
     * A new HttpKit for each call, so calls share no instance. The cast selects the Activity
     * constructor.
     */
    private static HttpKit http() {
        return new HttpKit((Activity) null);
    }

    public static String httpPost(String url, HashMap<String, String> params, HashMap<String, String> headers) {
        return http().post(url, params, headers);
    }

    // A POST with an empty form (a null form would make it a GET)
    public static String httpPost(String url, HashMap<String, String> headers) {
        return httpPost(url, new HashMap<String, String>(), headers);
    }

    // {data: String, code: Integer, header: HashMap<String, String>}
    public static HashMap<String, Object> httpPostX(String url, HashMap<String, String> params, HashMap<String, String> headers) {
        // The map holds the body, status code and response headers, not only the text.
        return http().request(url, params, headers, 0);
    }

    public static String httpGet(String url, HashMap<String, String> headers) {
        return http().get(url, null, headers);
    }

    public static String upload(String url, HashMap<String, String> params, HashMap<String, String> headers, HashMap<String, String> files) {
        return http().upload(url, params, headers, files);
    }
}
