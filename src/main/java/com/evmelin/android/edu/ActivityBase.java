/*
 * Wraps an Android Activity so that pages in a web view can drive native features through a
 * string-dispatched bridge. The constructor keeps the activity and its application context, builds
 * a ConfigBase for settings and the MagicActivity/MagicContext helpers, and selects the "EDU"
 * storage. Script calls come in through the call overloads, which forward to pcall. pcall
 * lowercases the function name, matches it together with the argument count, runs the matching
 * action and returns its string result, or "" when the action returns nothing. Activities started
 * for a result report back through onActivityResult, which hands the result to MagicActivity.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class ActivityBase {

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell from
     * requestCode which launched screen has returned.
     */
    public static final int ACTIVITY_FOR_RESULT_OPENIMAGE = 1, ACTIVITY_FOR_RESULT_OPENMENU = 6;
    public static final int ACTIVITY_FOR_RESULT_VIEWVIDEO = 2;
    public static final int ACTIVITY_FOR_RESULT_PICKIMAGE = 3;
    public static final int ACTIVITY_FOR_RESULT_OPENHTML = 4;
    public static final int ACTIVITY_FOR_RESULT_PICKDATE = 7;
    public static final int ACTIVITY_FOR_RESULT_PICKTIME = 8;

    public boolean customiseRefresh = false;
    protected Activity activity;
    protected MagicContext magicContext;
    protected MagicActivity magicActivity;
    protected Context context;

    protected ConfigBase appConfig;
    protected AlertDialog confirmDialog;
    private String notifyType;

    public ActivityBase(Activity active) {
        activity = active;
        context = activity.getApplicationContext();
        appConfig = new ConfigBase(context);

        magicActivity = new MagicActivity(activity);
        magicContext = new MagicContext(context);
        // Selects the storage named "EDU" with the Context.MODE_MULTI_PROCESS flag before any
        // settings are read through magicContext.
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    //region Activity Object
    /**
     * Status bar colour of the activity; "" leaves it as it is.
     */
    public static void setImmersiveMode(Activity activity, String color) {
        // A null or empty colour leaves the status bar unchanged; the method is static, so it
        // builds its own MagicActivity for the given activity.
        if (!TextUtils.isEmpty(color)) {
            new MagicActivity(activity).setImmersiveMode(color);
        }
    }

    public void setConfig(ConfigBase conf) {
        appConfig = conf;
    }

    /**
     * setup, refresh and cleanUp do nothing at this level, so calling them here has no effect.
     */
    public void setup() {
    }

    public void refresh() {
    }

    public void cleanUp() {
    }

    public void loadUrl(String url) {
    }

    public Bundle getBundle() {
        Intent intent = activity.getIntent();
        // Returns null when the activity has no intent; otherwise it returns the extras, which can
        // themselves be null.
        return intent == null ? null : intent.getExtras();
    }

    public String getConfigName() {
        String configName = appConfig.getPilotName();
        if(!TextUtils.isEmpty(configName)) {
            // A null or empty pilot name is returned unchanged. A name starting with "@" yields
            // "". Any other name is substituted into the msg_pilot_name string resource, so "Demo"
            // becomes that resource's text with "Demo" filled in.
            configName = configName.indexOf("@") == 0 ? "" : String.format(activity.getString(ActivityResource.getIdByName(context, "string", "msg_pilot_name")), configName);
        }
        return configName;
    }

    public String getNotice() {
        return appConfig.getMessage();
    }

    public void clearNotice() {
        appConfig.clearMessage();
    }

    public String getPortalUrl() {
        String site = appConfig.getMainSiteCache();
        // Each read also writes the cached main site under CONF_SETTINGS_HOST, so that setting
        // follows whatever the cache holds at the time of the last call.
        appConfig.setValue("CONF_SETTINGS_HOST", site);
        return site;
    }

    public void setPortalUrl(String url) {
        appConfig.setMainSite(url);
    }

    public String getPageUrl() {
        return appConfig.getPagePath();
    }
    //endregion

    //region Process Object
    public void upload(String pType, String pChannel, String pTag, String pSrc, String pData) { }
    public void pickDate(String pTag, String pDate) {
        // Launches the date picker with the tag and initial date (null when the script gave none);
        // the picker's answer comes back through onActivityResult under
        // ACTIVITY_FOR_RESULT_PICKDATE.
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityBase:pickDate(" + pTag + ", " + pDate + ")");
        Intent intent = new Intent(activity, DatePickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tag", pTag);
        bundle.putString("date", pDate);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICKDATE);
    }

    public void pickTime(String pTag) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityBase:pickTime(" + pTag + ")");
        Intent intent = new Intent(activity, TimePickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tag", pTag);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, ACTIVITY_FOR_RESULT_PICKTIME);
    }

    /**
     * Opens the dialer with the number filled in rather than placing a call. Any exception while
     * starting it, for example when no app handles ACTION_DIAL, is turned into a toast.
     */
    private void dialPhone(String pPhone) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_DIAL);
            i.setData(Uri.parse("tel:" + pPhone));
            activity.startActivity(i);
        } catch (Exception e) {
            magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_err_not_support_dial")), true);
        }
    }

    /**
     * Times are epoch milliseconds, and 0 means "not given". The method either starts the calendar
     * insert screen or shows the bad-parameter toast.
     */
    private void addCalendar(String pSubject, String pNote, long pStart, long pEnd, boolean pIsDayActivity) {
        if(TextUtils.isEmpty(pSubject))
            pSubject = activity.getString(ActivityResource.getIdByName(context, "string", "app_shortname")) + " " + activity.getString(ActivityResource.getIdByName(context, "string", "msg_calendar_work"));

        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, pSubject)
                .putExtra(CalendarContract.Events.DESCRIPTION, pNote);

        boolean iLegal = true;
        // An all-day event needs only the start time, and any end time is ignored. An all-day
        // request with start 0 falls through to the timed branch below.
        if(pIsDayActivity && pStart != 0) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, pStart);
        } else {
            // With neither time set, nothing is launched. Otherwise a missing side copies the
            // other, so start 0 and end 5000 become 5000 to 5000, a zero-length event.
            if(pStart == 0 && pEnd == 0) {
                iLegal = false;
            } else {
                if(pStart == 0) pStart = pEnd;
                if(pEnd == 0) pEnd = pStart;
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, pStart);
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, pEnd);
            }
        }

        if(iLegal) {
            activity.startActivity(intent);
        } else {
            magicActivity.toast(activity.getString(ActivityResource.getIdByName(context, "string", "msg_err_calendar_bad_param")));
        }
        // The log shows the times after the missing one has been filled in, not the values the
        // caller passed.
        Log.d(ConfigBase.APP_LOG_TAG, "[ActivityBase:addCalendar]" + pSubject + " " + pNote + " (" + pStart + " ~ " + pEnd + ")");
    }

    /**
     * Parses the script's strings: pDate as yyyy-MM-dd and pStart/pEnd as HH:mm. When both times
     * are empty the event is treated as all-day. A value that fails to parse stays 0, so bad input
     * ends in the bad-parameter toast. For example, start "09:00" with an empty end gives a
     * zero-length event at 09:00.
     */
    private void addCalendar(String pSubject, String pNote, String pDate, String pStart, String pEnd) {
        boolean iDayActivity = (TextUtils.isEmpty(pStart) && TextUtils.isEmpty(pEnd));

        long iStartTime = 0, iEndTime = 0;
        // SimpleDateFormat uses the device's default time zone, so the clock times are read as
        // local time.
        DateFormat dateFmtDay = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateFmtDetail = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        //parse time
        if(iDayActivity) {
            try {
                // A null or malformed date throws here; the exception is swallowed and iStartTime
                // stays 0.
                Date parsedDate = dateFmtDay.parse(pDate);
                iStartTime = parsedDate.getTime();
            } catch (Exception e) {
            }
        } else {
            if (!TextUtils.isEmpty(pStart)) {
                //has start time
                try {
                    Date parsedDate = dateFmtDetail.parse(pDate + " " + pStart);
                    iStartTime = parsedDate.getTime();
                } catch (Exception e2) {
                }
            }
            if (!TextUtils.isEmpty(pEnd)) {
                //has end time
                try {
                    Date parsedDate = dateFmtDetail.parse(pDate + " " + pEnd);
                    iEndTime = parsedDate.getTime();
                } catch (Exception e2) {
                }
            }
        }

        addCalendar(pSubject, pNote, iStartTime, iEndTime, iDayActivity);
    }
    //endregion

    //region Activity Controller
    protected void openActivity(Bundle pBundle, Class pNext, int pCode) {
        // The bundle becomes the intent extras, and the slide transition is set right after the
        // start so it applies to this launch.
        Intent activityIntent = new Intent(activity, pNext);
        activityIntent.putExtras(pBundle);
        activity.startActivityForResult(activityIntent, pCode);
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void closeWin(String pJSONData) {
        // The "close" event carrying the script's JSON is sent before finish(), so its listeners
        // receive it while the activity still exists.
        HelperWebView.emitAppEvent(context, "invokeAction", "close", pJSONData);
        activity.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityBase:onActivityResult " + requestCode + ":" + resultCode);
        // Every request code is passed on to MagicActivity; subclasses that override this method
        // call it first.
        magicActivity.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
    }

    public void onNewIntent(Intent intent) {
    }
    //endregion

    public String getNetworkType() {
        // Builds a dot-delimited list of the available connection types, each followed by ".".
        // Wi-Fi plus mobile gives ".WIFI.APN.", and no connection gives ".", so a script can test
        // for a type by searching for ".WIFI." and similar.
        String iConnection = ".";

        if(magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI)) {
            iConnection += "WIFI.";
        }

        if(magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)) {
            iConnection += "APN.";
        }

        if(magicContext.isNetworkAvailable(MagicContext.CONNECT_ETHERNET)) {
            iConnection += "ETH.";
        }

        return iConnection;
    }

    private void alert(final String pTitle, final String pContent, final String pTag, final String pButton) {
        // JavascriptInterface methods run off the UI thread, so the dialog is built on the UI
        // thread. When its button is pressed, the tag is sent back as an "alert" event.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                magicActivity.alert(pTitle, pContent,
                        android.R.drawable.ic_dialog_alert,
                        pButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HelperWebView.emitAppEvent(context, "invokeAction", "alert", pTag);
                            }
                        });
            }
        });
    }

    private void confirm(final String pTitle, final String pContent, final String pTag, final String pYesButton, final String pNoButton) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is kept in confirmDialog until a button is pressed. Each button sends
                // a "confirm" event with the tag and that button's own label, so the script tells
                // the answers apart by label.
                confirmDialog = magicActivity.confirm(pTitle, pContent,
                        android.R.drawable.ic_popup_reminder,
                        pNoButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HelperWebView.emitAppEvent(context, "invokeAction", "confirm", pTag, pNoButton);
                                confirmDialog = null;
                            }
                        },
                        pYesButton,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HelperWebView.emitAppEvent(context, "invokeAction", "confirm", pTag, pYesButton);
                                confirmDialog = null;
                            }
                        });
            }
        });
    }

    //region Public Base Calls
    @JavascriptInterface
    public String getDPI() {
        // Screen density in dots per inch, returned as a decimal string.
        return activity.getResources().getDisplayMetrics().densityDpi + "";
    }

    /**
     * These fixed-arity overloads let a script pass a function name plus up to six arguments. Each
     * forwards to pcall, so a subclass override of pcall receives every call.
     */
    @JavascriptInterface
    public String call(String p1) {
        return pcall(p1);
    }

    @JavascriptInterface
    public String call(String p1, String p2) {
        return pcall(p1, p2);
    }

    @JavascriptInterface
    public String call(String p1, String p2, String p3) {
        return pcall(p1, p2, p3);
    }

    @JavascriptInterface
    public String call(String p1, String p2, String p3, String p4) {
        return pcall(p1, p2, p3, p4);
    }

    @JavascriptInterface
    public String call(String p1, String p2, String p3, String p4, String p5) {
        return pcall(p1, p2, p3, p4, p5);
    }

    @JavascriptInterface
    public String call(String p1, String p2, String p3, String p4, String p5, String p6) {
        return pcall(p1, p2, p3, p4, p5, p6);
    }

    @JavascriptInterface
    public String call(String p1, String p2, String p3, String p4, String p5, String p6, String p7) {
        return pcall(p1, p2, p3, p4, p5, p6, p7);
    }
    //endregion

    public void pcallDebug(String pMethod, String pReturn, String... p) {
        // Logs one bridge call with its arguments joined by ", " and its result or error text.
        Log.d(ConfigBase.APP_LOG_TAG, "ActivityBase:JS call " + pMethod + "(" + TextUtils.join(", ", p) + ") = " + pReturn);
    }

    protected String pcall(String pFunc, String... p) {
        String returnVal = "";
        boolean debug = true;

        // Names are case-insensitive. Arguments keep their case and are checked only by count.
        String func = pFunc.toLowerCase();
        if(!TextUtils.isEmpty(func)) {
            if (func.equals("getportalurl")) {
                returnVal = getPortalUrl();
            } else if (func.equals("getpageurl")) {
                returnVal = getPageUrl();
            } else if (func.equals("closewin") && p.length >= 1) {
                closeWin(p[0]);
            } else if (func.equals("getconfig") && p.length >= 1) {
                returnVal = appConfig.getConfig(p[0]);
            } else if (func.equals("setconfig") && p.length >= 2) {
                appConfig.setConfig(p[0], p[1]);
            } else if (func.equals("pickdate") && p.length == 1) {
                // With only a tag, the picker gets a null initial date.
                pickDate(p[0], null);
            } else if (func.equals("pickdate") && p.length == 2) {
                pickDate(p[0], p[1]);
            } else if (func.equals("confirm") && p.length >= 5) {
                // confirm accepts five or more arguments, but alert must receive exactly four.
                confirm(p[0], p[1], p[2], p[3], p[4]);
            } else if (func.equals("alert") && p.length == 4) {
                alert(p[0], p[1], p[2], p[3]);
            } else if (func.equals("picktime") && p.length > 0) {
                pickTime(p[0]);
            } else if (func.equals("dialphone") && p.length > 0) {
                dialPhone(p[0]);
            } else if (func.equals("addcalendar")  && p.length == 5) {
                addCalendar(p[0], p[1], p[2], p[3], p[4]);
            } else if (func.equals("getnotice")) {
                returnVal = getNotice();
            } else if (func.equals("clearnotice")) {
                clearNotice();
            } else if (func.equals("getnetworktype")) {
                returnVal = getNetworkType();
            } else {
                // For an unknown name, the error text is logged and debug is cleared so the call
                // is not logged a second time; the result stays "".
                debug = false;
                pcallDebug(func, "Invalid JS API call", p);
            }
        }

        // Matched calls and an empty name are logged with their result. Actions that return
        // nothing are logged with "".
        if(debug)
            pcallDebug(func, returnVal, p);
        return returnVal;
    }
}
