/*
 * Holds string keys and values shared across the app: intent extra names, CONF_SETTINGS_
 * preference keys, URL query parameter names, external cache folders, and the page, message,
 * action and channel names exchanged with the web layer. It sits at the bottom of the chain
 * Helper, HelperPush, HelperWebView, HelperBase, so one class name reaches every constant in the
 * chain. Several fields redeclare a name from an ancestor, and in Java the nearest declaration
 * hides the inherited one. There is no state and there are no methods, and each field here is a
 * static final string.
 */
package com.evmelin.android.edu;

/**
 * Static fields are hidden, not overridden. Helper.APP_MAIN_ACTIVITY gives the package name, but
 * HelperBase.APP_MAIN_ACTIVITY, and any unqualified use inside HelperBase, still reads the base
 * value.
 */
public class Helper  extends HelperPush {
    //bundle key:
    public final static String FLAG_NOTIFY_TYPE = "NOTIFY_TYPE";
    /**
     * These activity keys repeat HelperBase's names and values, so both classes write and read the
     * same extra. Changing a value here alone would split them. BUNDLE_ACTIVITY_COUNT is the only
     * new one.
     */
    public static final String BUNDLE_ACTIVITY_TAG = "ACTIVITY_TAG";
    public static final String BUNDLE_ACTIVITY_DATA = "ACTIVITY_DATA";
    public static final String BUNDLE_ACTIVITY_COUNT = "ACTIVITY_COUNT";
    public static final String BUNDLE_ACTIVITY_CHANNEL = "ACTIVITY_CHANNEL";
    /**
     * The lowercase keys from data through minute are identical in name and value to HelperBase's.
     */
    public static final String BUNDLE_DATA = "data";
    public static final String BUNDLE_DATA_TAG = "tag";
    public static final String BUNDLE_DATA_DATE = "date";
    public static final String BUNDLE_DATA_YEAR = "year";
    public static final String BUNDLE_DATA_MONTH = "month";
    public static final String BUNDLE_DATA_DAY = "day";
    public static final String BUNDLE_DATA_HOUR = "hour";
    public static final String BUNDLE_DATA_MINUTE = "minute";
    public static final String BUNDLE_DOWNLOAD_RES_ID = "BUNDLE_DOWNLOAD_RES_ID";
    public static final String BUNDLE_IMGVIEW_LIST = "BUNDLE_IMGVIEW_LIST";
    public static final String BUNDLE_IMGVIEW_LOCATION = "BUNDLE_IMGVIEW_LOCATION";
    public static final String BUNDLE_VIDEOVIEW_LOCATION = "BUNDLE_VIDEOVIEW_LOCATION";
    public static final String BUNDLE_VIDEOVIEW_TITLE = "BUNDLE_VIDEOVIEW_TITLE";
    public static final String BUNDLE_VIDEOVIEW_TTL = "BUNDLE_VIDEOVIEW_TTL";
    /**
     * Value for BUNDLE_VIDEOVIEW_TTL kept as the text "0" rather than a number, so it is compared
     * as a string.
     */
    public static final String BUNDLE_VIDEOVIEW_TTL_NOLIMIT = "0";
    public static final String BUNDLE_VIDEOVIEW_ID = "BUNDLE_VIDEOVIEW_ID";
    public static final String BUNDLE_VIDEOVIEW_DOWNLOADABLE = "BUNDLE_VIDEOVIEW_DOWNLOADABLE";
    /**
     * The value is the text "true", so a string extra is tested with equals rather than parsed as
     * a boolean.
     */
    public static final String BUNDLE_VIDEOVIEW_DOWNLOADABLE_TURE = "true";

    //main activity
    public static final String APP_MAIN_ACTIVITY = "com.evmelin.android.edu";

    //response receiver
    public static final String APP_RECEIVER_FILE_OPERATED = "com.evmelin.android.edu_APP_RECEIVER_FILE_OPERATED";

    //external path
    public static final String APP_EXTERN_PATH_CACHE = "/sdcard/com.evmelin.android.edu/";
    /**
     * Derived paths all end in a slash, so file names can be appended directly, e.g.
     * "/sdcard/com.evmelin.android.edu/files/cache/" + name.
     */
    public static final String APP_EXTERN_PATH_FILES_CACHE = APP_EXTERN_PATH_CACHE + "files/cache/";
    /**
     * Each cache folder is built from APP_EXTERN_PATH_CACHE, so changing that root moves all four
     * folders together.
     */
    public static final String APP_EXTERN_PATH_IMAGE_CACHE = APP_EXTERN_PATH_CACHE + "image/cache/";
    public static final String APP_EXTERN_PATH_VOICE_CACHE = APP_EXTERN_PATH_CACHE + "voice/cache/";
    public static final String APP_EXTERN_PATH_VIDEO_CACHE = APP_EXTERN_PATH_CACHE + "video/cache/";

    //SettingsManager
    public static final String SETTINGS_PORTAL = "CONF_SETTINGS_PORTAL";
    /**
     * These keys repeat HelperBase.SETTINGS_PREFIX in full rather than concatenating it, so a
     * prefix change must be made in each one.
     */
    public static final String SETTINGS_MAP = "CONF_SETTINGS_MAP";
    public static final String SETTINGS_PLUGINS = "CONF_SETTINGS_PLUGINS";
    public static final String SETTINGS_OSS = "CONF_SETTINGS_OSS";
    public static final String SETTINGS_DNS = "CONF_SETTINGS_DNS";
    public static final String SETTINGS_HOST = "CONF_SETTINGS_HOST";
    public static final String SETTINGS_COOKIES = "CONF_SETTINGS_COOKIES";

    public static final String SETTINGS_SESSIONID = "CONF_SETTINGS_SESSIONID";
    public static final String SETTINGS_HOMEPAGE = "CONF_SETTINGS_HOMEPAGE";
    public static final String SETTINGS_INDEXPAGE = "CONF_SETTINGS_INDEXPAGE";

    //url parameter;
    public static final String HTTP_PARAM_PORTAL = "portal";
    /**
     * Each parameter name matches the lowercase tail of a SETTINGS_ key above, for example map
     * with CONF_SETTINGS_MAP.
     */
    public static final String HTTP_PARAM_MAP = "map";
    public static final String HTTP_PARAM_PLUGINS = "plugins";
    public static final String HTTP_PARAM_OSS = "oss";
    public static final String HTTP_PARAM_DNS = "dns";

    //APP URL parameter;
    public static final String META_PORTAL_URL = "url_portal";

    //default
    public static final String SETTINGS_APPPORTAL_DEFAULT = "appportal/";
    /**
     * The portal default ends in a slash and the page defaults have none, so joining them gives a
     * path such as appportal/index.html.
     */
    public static final String SETTINGS_HOMEPAGE_DEFAULT = "homepage.html";
    public static final String SETTINGS_INDEXPAGE_DEFAULT = "index.html";

    //msg handler
    public static final String JS_API_MSG_CATE_INFO = "info";
    public static final String JS_API_MSG_CATE_TEACHER = "teacher";
    public static final String JS_API_MSG_CATE_STUDENT = "student";
    public static final String JS_API_MSG_CATE_GROW = "grow.reward";
    /**
     * JS_API_MSG_TYPE_GROUP and JS_API_PAGE_GROUP are both "group", and JS_API_MSG_TYPE_CHAT
     * equals JS_API_PARAM_CHANNEL_CHAT, so the string alone doesn't show which set a value belongs
     * to.
     */
    public static final String JS_API_MSG_TYPE_GROUP = "group";
    public static final String JS_API_MSG_TYPE_NEWS = "news";
    public static final String JS_API_MSG_TYPE_NOTICE = "notice";
    public static final String JS_API_MSG_TYPE_HOMEWORK = "homework";
    public static final String JS_API_MSG_TYPE_CHAT = "chat";

    //page msg;
    public static final String JS_API_PAGE_LOGON = "logon";
    public static final String JS_API_PAGE_FUNC = "func";
    public static final String JS_API_PAGE_READ = "read";
    public static final String JS_API_PAGE_MSG = "msg";
    public static final String JS_API_PAGE_GROUP = "group";
    public static final String JS_API_PAGE_SETTING = "setting";
    public static final String JS_API_PAGE_CONTACT = "contact";

    //action
    public static final String JS_API_ACTION_SAVEGROUP = "save_group";
    public static final String JS_API_ACTION_ADDGROUP = "add_group";
    public static final String JS_API_ACTION_SESSION_REFRESHED = "refreshed_session";

    /**
     * These redeclare HelperWebView's upload names with the same values. JS_API_PARAM_UPLOAD_FILE
     * reaches Helper only by inheritance.
     */
    public static final String JS_API_PARAM_UPLOAD_IMAGE = "image";
    public static final String JS_API_PARAM_UPLOAD_VOICE = "voice";

    //channel
    public static final String JS_API_PARAM_CHANNEL_ALBUM = "album";
    public static final String JS_API_PARAM_CHANNEL_CHAT = "chat";
}
