/*
 * Adds the push constants (on/off switch values, service-mode names, notifier extra keys and the
 * PUSH preference file name) between HelperWebView and Helper in the constant chain.
 */
package com.evmelin.android.edu;

public class HelperPush extends HelperWebView {
    public static final String SETTINGS_ON = "ON";
    public static final String SETTINGS_OFF = "OFF";
    public static final String SETTINGS_DUMMYSERVICE = "DUMMYSERVICE";
    public static final String SETTINGS_FORESERVICE = "FORESERVICE";
    public static final String SETTINGS_SAVEFLUX = "SAVEFLUX";
    /**
     * Same name and value as HelperBase.SETTINGS_PUSHTAG, which it hides for code reaching it
     * through HelperPush or Helper.
     */
    public static final String SETTINGS_PUSHTAG = "CONF_SETTINGS_PUSHTAG";

    //bundle keys;
    public static final String BUNDLE_NOTIFIER_TYPE = "B_N_TYPE";
    public static final String BUNDLE_NOTIFIER_MID = "B_N_MID";
    public static final String BUNDLE_NOTIFIER_MSGID = "B_N_MSGID";
    public static final String BUNDLE_NOTIFIER_MSG = "B_N_MSG";
    public static final String BUNDLE_NOTIFIER_FORE = "B_N_FORE";

    /**
     * A preference file separate from HelperBase.APP_PREFERENCES, which is "EDU".
     */
    public static final String PREFERENCES = "PUSH";
}
