/*
 * Defines the names shared with page script (events, the emitAppEvent function name, actions and
 * upload kinds) and two static methods that broadcast to the app's own package. emitAppEvent
 * builds a javascript: URL that calls window.emitAppEvent with the event and quoted parameters,
 * and sends it under BUNDLE_WEBVIEW_REDIRECT. emitWinEvent sends one key/value pair instead. Both
 * use the action formed from the package name plus "_APP_RECEIVER_WEBVIEW", and setPackage limits
 * delivery to receivers in this app.
 */
package com.evmelin.android.edu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class HelperWebView extends HelperBase {
  public static final String JS_API_EVENT_APPCREAT = "appCreat";
  public static final String JS_API_EVENT_APPSTART = "appStart";
  public static final String JS_API_EVENT_APPRESUME = "appResume";
  public static final String JS_API_EVENT_HTMLRESUME = "htmlResume";
  public static final String JS_API_EVENT_INVOKEACTION = "invokeAction";
  public static final String JS_API_EVENT_SWITCHPAGE = "switchPage";
  public static final String JS_API_EVENT_UPDATEINFO = "updateInfo";

  public static final String JS_API_FUNCTION_EMITAPPEVENT = "emitAppEvent";
  public static final String JS_API_ACTION_BACK_PRESSED = "press_back";
  public static final String JS_API_ACTION_ALERT = "alert";
  public static final String JS_API_ACTION_CONFRIM = "confirm";
  public static final String JS_API_ACTION_PAGERETURN = "page_return";
  public static final String JS_API_ACTION_PAGERREFRESH = "page_refresh";
  public static final String JS_API_ACTION_ANSMENU = "ans_menu";
  public static final String JS_API_ACTION_CLOSE = "close";

  //date/time picker
  public static final String JS_API_ACTION_FILLTIME = "fill_time";
  public static final String JS_API_ACTION_FILLDATETIME = "fill_datetime";
  public static final String JS_API_ACTION_FILLDATE = "fill_date";
  //payment
  public static final String JS_API_ACTION_WXPAY = "wxpay";
  public static final String JS_API_ACTION_ALIPAY = "alipay";

  //renew
  public static final String JS_API_ACTION_RENEWPORTAL = "renew_portal";

  //nfc code
  public static final String JS_API_ACTION_NFCCODE = "nfcCode";

  //scan code
  public static final String JS_API_ACTION_SCANCODE = "scanCode";

  //send actions
  public static final String JS_API_ACTION_SENDMSG = "send_msg";
  public static final String JS_API_ACTION_SENDIMG = "send_img";
  public static final String JS_API_ACTION_SENDFILE = "send_file";
  public static final String JS_API_ACTION_SENDVOICE= "send_voice";
  public static final String JS_API_ACTION_STOPVOICE= "stop_voice";

  //send message
  public static final String JS_API_PARAM_UPLOAD_IMAGE = "image";
  public static final String JS_API_PARAM_UPLOAD_FILE = "file";
  public static final String JS_API_PARAM_UPLOAD_VOICE= "voice";

  public static final String BUNDLE_WEBVIEW_LOCATION = "BUNDLE_WEBVIEW_LOCATION";
  public static final String BUNDLE_WEBVIEW_HOMEPAGE = "BUNDLE_WEBVIEW_HOMEPAGE";
  public static final String BUNDLE_WEBVIEW_PARAMETER = "BUNDLE_WEBVIEW_PARAMETER";
  public static final String BUNDLE_WEBVIEW_OPTION = "BUNDLE_WEBVIEW_OPTION";
  public static final String BUNDLE_WEBVIEW_DEFAULT = "BUNDLE_WEBVIEW_DEFAULT";
  public static final String BUNDLE_WEBVIEW_CONFIG = "BUNDLE_WEBVIEW_CONFIG";

  //key for webview redirect url event
  public static final String BUNDLE_WEBVIEW_REDIRECT = "BUNDLE_WEBVIEW_REDIRECT";
  //suffix appended to the package name to form the broadcast action
  public static final String APP_RECEIVER_WEBVIEW = "_APP_RECEIVER_WEBVIEW";

  /**
   * For example, event "switchPage" with params a"b and null produces
   * javascript:window.emitAppEvent("switchPage", "a\"b", "").
   */
  public static void emitAppEvent(Context context, String event, String... params) {
    String url;

    url = "javascript:window." + JS_API_FUNCTION_EMITAPPEVENT + "(" + "\"" + event + "\"";
    for (String p : params) {
      // A null param becomes an empty string, so the call still gets one argument per param.
      if (p == null)
        p = "";

      // Backslashes are doubled first; if this ran after the quote escape, the backslashes added
      // there would be doubled too. Both pattern and replacement are regex text, so "\\\\" matches
      // one backslash and "\\\\\\\\" writes two.
      p = p.replaceAll("\\\\", "\\\\\\\\");
      p = p.replaceAll("\"", "\\\\\"");
      // Newlines become \n escapes and carriage returns are dropped, because a raw line break
      // inside a JavaScript string literal is a syntax error.
      p = p.replaceAll("\n", "\\\\n");
      p = p.replaceAll("\r", "");

      url += ", \"" + p + "\"";
    }
    url += ")";

    Log.d(ConfigBase.APP_LOG_TAG, "[HelperBase:emitAppEvent] url: " + url);
    try {
      // For package p the action is "p_APP_RECEIVER_WEBVIEW", the same one emitWinEvent uses.
      Intent intent = new Intent(context.getPackageName() + APP_RECEIVER_WEBVIEW);
      intent.setPackage(context.getPackageName());
      Bundle extras = new Bundle();
      extras.putString(BUNDLE_WEBVIEW_REDIRECT, url);
      intent.putExtras(extras);
      // Any failure while building or sending is swallowed, so a lost event is silent.
      // emitWinEvent has no such guard.
      context.sendBroadcast(intent);
    } catch (Exception e) {
    }
  }

  public static void emitWinEvent(Context context, String key, String value) {
    Log.d(ConfigBase.APP_LOG_TAG, "[HelperBase:emitWinEvent] " + key + ":" + value);
    Intent intent = new Intent(context.getPackageName() + APP_RECEIVER_WEBVIEW);
    intent.setPackage(context.getPackageName());
    Bundle extras = new Bundle();
    // The caller's key becomes the extra name, for example WIN_API_EVENT_REFRESHED, unlike
    // emitAppEvent, which always uses BUNDLE_WEBVIEW_REDIRECT.
    extras.putString(key, value);
    intent.putExtras(extras);
    context.sendBroadcast(intent);
  }
}
