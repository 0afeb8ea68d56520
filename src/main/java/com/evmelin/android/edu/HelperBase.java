/*
 * Base of the constant chain, holding the preference file name, HTTP parameter names, settings
 * keys, extra keys, activity result codes and window event names, plus two static JSON helpers.
 * getJSONString reads one top-level field of a JSON text as a string. parseBizJSON turns a
 * response carrying data, errmsg and errcode into a map that always holds those three keys.
 * Neither helper passes a parse failure to the caller as an exception; each reports it through its
 * return value.
 */
package com.evmelin.android.edu;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperBase {
    //application status
    public final static String APP_PREFERENCES = "EDU";
    /**
     * Not final, so it can be reassigned at runtime. Helper's final field of the same name hides
     * this one without changing it.
     */
    public static String APP_MAIN_ACTIVITY = "SHOULD_BE_OVERRIDE";

    //HTTP parameters:
    public static final String HTTP_PARAM_SESSION = "connect.sid";
    public static final String HTTP_PARAM_MSG = "notice";
    public static final String HTTP_PARAM_TIME = "time";
    public static final String HTTP_PARAM_TOKEN = "token";

    public static final String HTTP_PARAM_USERNAME = "name";
    public static final String HTTP_PARAM_ROLE = "role";
    public static final String HTTP_PARAM_PASSWORD = "pwd";
    public static final String HTTP_PARAM_NICKNAME = "nickname";
    public static final String HTTP_PARAM_PERMISSION = "permission";

    //APP META PARAMTERS;
    public static final String META_PORTAL_URL = "url_portal";

    //SettingsManager
    public static final String SETTINGS_CONFINFO = "CONF_SETTINGS_CONFINFO";
    /**
     * Prefix of the CONF_SETTINGS_ keys, though the keys here and in Helper are written out in
     * full rather than built from it.
     */
    public static final String SETTINGS_PREFIX = "CONF_SETTINGS_";
    public static final String SETTINGS_CONFURL = "CONF_SETTINGS_CONFURL";
    public static final String SETTINGS_JSONINFO = "JSONINFO";
    public static final String SETTINGS_MAINURL = "CONF_SETTINGS_MAINURL";
    public static final String SETTINGS_PILOTNAME = "CONF_SETTINGS_PILOTNAME";
    public static final String SETTINGS_PUSHTAG = "CONF_SETTINGS_PUSHTAG";
    public static final String SETTINGS_PAGEURL = "CONF_SETTINGS_PAGEURL";
    /**
     * These user and site keys carry no CONF_SETTINGS_ prefix, so anything selecting keys by
     * SETTINGS_PREFIX will not include them.
     */
    public static final String SETTINGS_USERNAME = "USERNAME";
    public static final String SETTINGS_USERROLE = "USERROLE";
    public static final String SETTINGS_USERTOKEN = "USERTOKEN";
    public static final String SETTINGS_SITEIP = "SITEIP";
    public static final String SETTINGS_PERMISSION = "PERMISSION";
    public static final String SETTINGS_NICKNAME = "NICKNAME";
    public static final String SETTINGS_MSG = "CONF_SETTINGS_MSG";
    public static final String SETTINGS_MSG_DONE = "CONF_SETTINGS_MSG_DONE";
    public static final String SETTINGS_LASTUPDATEINFO = "LASTUPDATEINFO";

    //KEY
    public final static String FLAG_NOTIFY_TYPE = "NOTIFY_TYPE";
    public final static String BUNDLE_IMGVIEW_IS_ALBUM = "BUNDLE_IMGVIEW_IS_ALBUM";
    public final static String BUNDLE_IMGVIEW_IS_TRUE = "TRUE";

    //result code;
    public static final int RESULT_BACK_FROM_HTML_ACTIVITY = 10;
    public static final int RESULT_BACK_FROM_CHAT_ACTIVITY = 20;
    public static final int RESULT_BACK_FROM_IMAGE_ACTIVITY = 30;
    public static final int RESULT_BACK_FROM_IMAGE_ACTIVITY_CHANGED = 32;
    public static final int RESULT_BACK_FROM_IMAGEPICKER_ACTIVITY = 40;
    public static final int RESULT_BACK_FROM_DATEPICKER_ACTIVITY = 50;

    //bundle key:
    public static final String BUNDLE_ACTIVITY_CHANNEL = "ACTIVITY_CHANNEL";
    public static final String BUNDLE_ACTIVITY_TAG = "ACTIVITY_TAG";
    public static final String BUNDLE_ACTIVITY_DATA = "ACTIVITY_DATA";
    public static final String BUNDLE_DATA = "data";
    public static final String BUNDLE_DATA_TAG = "tag";
    public static final String BUNDLE_DATA_DATE = "date";
    public static final String BUNDLE_DATA_YEAR = "year";
    public static final String BUNDLE_DATA_MONTH = "month";
    public static final String BUNDLE_DATA_DAY = "day";
    public static final String BUNDLE_DATA_HOUR = "hour";
    public static final String BUNDLE_DATA_MINUTE = "minute";
    public static final String BUNDLE_DOWNLOAD_RES_ID = "BUNDLE_DOWNLOAD_RES_ID";
    public static final String BUNDLE_IMGVIEW_LOCATION = "BUNDLE_IMGVIEW_LOCATION";
    public static final String BUNDLE_VIDEOVIEW_LOCATION = "BUNDLE_VIDEOVIEW_LOCATION";
    public static final String BUNDLE_VIDEOVIEW_ID = "BUNDLE_VIDEOVIEW_ID";
    public static final String BUNDLE_VIDEOVIEW_TITLE = "BUNDLE_VIDEOVIEW_TITLE";

    public final static int INTERVAL_BUTTON_CLICK_TWICE = 1000;

    //window events
    public static final String WIN_API_EVENT_REFRESHED = "WIN_API_EVENT_REFRESHED";
    public static final String WIN_API_EVENT_REFRESH_DISABLE = "WIN_API_EVENT_REFRESH_DISABLE";
    public static final String WIN_API_EVENT_REFRESH_ENABLE = "WIN_API_EVENT_REFRESH_ENABLE";

    //method;
    public static String getJSONString(String json, String p) {
        // Stays null both when the key is absent and when parsing fails, so a caller can't tell
        // the two apart.
        String r = null;

        try {
            // Any exception, whether from malformed text or a null argument, is caught below and
            // swallowed.
            JSONObject jObject = new JSONObject(json);
            if(jObject.has(p))
                r = "" + jObject.get(p);
        } catch (Exception e) {}

        return r;
    }

    public static HashMap<String, String> parseBizJSON(String json) {
      // With null or empty input nothing is parsed, so the result is data=null, errmsg="" and
      // errcode="0". That is the same errcode a well-formed response without an errcode field
      // gets.
      String data = null, errmsg = "", errcode = "0";
      if(!TextUtils.isEmpty(json)) {
        try {
          final JSONObject jObject = new JSONObject(json);
          if(jObject.has("data"))
            data = jObject.getString("data");
          if(jObject.has("errmsg"))
            errmsg = jObject.getString("errmsg");
          if(jObject.has("errcode"))
            errcode = "" + jObject.getInt("errcode");
        } catch(JSONException e) {
          // A parse failure overrides both fields, but data keeps whatever was read first. For
          // {"data":"x","errcode":"abc"}, data stays "x" while errcode becomes "1".
          errcode = "1";
          errmsg = "Wrong data format";
        }
      }
      // All three keys are always present, though the data value may be null.
      HashMap<String, String> result = new HashMap<>();
      result.put("data", data);
      result.put("errmsg", errmsg);
      result.put("errcode", errcode);
      return result;
    }
}
