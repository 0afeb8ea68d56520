/*
 * Holds process-wide settings in static fields, changed through the setters. SRV_RECEIVER is
 * derived from APP_PACKAGE and APP_PILOT_TAG, so those two must be set through their setters for
 * it to follow. The TIME_UNIT constants are in milliseconds.
 */
package net.fennono.android.mdk;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MDKConfig {

    public static final String APP_LOG_TAG = "MDK";
    public static final String APP_APPSTORAGE_PCOOKIE = "core.cookie.persistent";
    public static final String APP_WEBVIEW_FUNCTION = "emitAppEvent";
    public static final String APP_WEBVIEW_BUNDLE = "_APP_WEBVIEW_BUNDLE";
    public static final String APP_WEBVIEW_RECEIVER = "_APP_WEBVIEW_RECEIVER";
    public static final String BUNDLE_COMMON_SERVICE_RECEIVER_MODE = "net.fennono.android.mdk_BUNDLE_COMMON_SERVICE_RECEIVER_MODE";

    /**
     * A minute is 60000, an hour 3600000 and a day 86400000. Month and year are fixed at 30 and
     * 365 days, so TIME_UNIT_YEAR is 31536000000. That fits because every product from
     * TIME_UNIT_MINUTE onward is computed in long.
     */
    public static final long TIME_UNIT_SECOND = 1 * 1000;
    public static final long TIME_UNIT_MINUTE = 60 * TIME_UNIT_SECOND;
    public static final long TIME_UNIT_HOUR = 60 * TIME_UNIT_MINUTE;
    public static final long TIME_UNIT_DAY = 24 * TIME_UNIT_HOUR;
    public static final long TIME_UNIT_MONTH = 30 * TIME_UNIT_DAY;
    public static final long TIME_UNIT_YEAR = 365 * TIME_UNIT_DAY;

    /**
     * setWebViewCookies merges into this map and never replaces it; a key set again takes the
     * newest value.
     */
    public static HashMap<String, String> webViewCookies = new HashMap<>();
    public static String homepage = "file:///android_asset/index.html";
    public static String APP_PACKAGE = "net.fennono.android.mdk";
    public static String APP_PILOT_TAG = "MDK";
    /**
     * With the defaults this is "net.fennono.android.mdk:MDK"; update recomputes it after either
     * setter.
     */
    public static String SRV_RECEIVER = APP_PACKAGE + ":" + APP_PILOT_TAG;
    public static String appGUID;
    public static String portal;
    /**
     * Two minutes, that is 120000 ms.
     */
    public static long SRV_HEARTBEAT_INTERVAL = TIME_UNIT_MINUTE * 2;
    public static int SRV_NOTIFICATION_ICON_SMALL = R.drawable.ic_notification;
    public static String SRV_NOTIFICATION_TITLE_SUFFIX = "";
    public static HashMap<String, String> appTags;

    /**
     * Joins the parts with ":" before logging, so debug("A", "b") logs "A:b" under APP_LOG_TAG.
     */
    public static void debug(String... varargs) {
        Log.d(MDKConfig.APP_LOG_TAG, TextUtils.join(":", varargs));
    }

    public static void warn(String... varargs) {
        Log.w(MDKConfig.APP_LOG_TAG, TextUtils.join(":", varargs));
    }

    public static void setAppPackage(String appPackage) {
        APP_PACKAGE = appPackage;
        update();
    }

    public static void setAppPilotTag(String appPilotTag) {
        APP_PILOT_TAG = appPilotTag;
        update();
    }

    public static void setWebViewCookies(HashMap<String, String> cookies) {
        if (cookies != null) {
            webViewCookies.putAll(cookies);
        }
    }

    public static void setPortal(String string) {
        portal = string;
    }

    public static void setHomepage(String url) {
        homepage = url;
    }

    /**
     * Keeps the caller's map itself, so later changes by the caller show here.
     */
    public static void setAppTags(HashMap<String, String> tags) {
        appTags = tags;
    }

    public static void setAppGUID(String id) {
        appGUID = id;
    }

    private static void update() {
        SRV_RECEIVER = APP_PACKAGE + ":" + APP_PILOT_TAG;
    }

    public static void setSrvNotificationIconSmall(int id) {
        SRV_NOTIFICATION_ICON_SMALL = id;
    }
}
