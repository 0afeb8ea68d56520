/*
 * Reads and writes string settings in one shared-preferences file, and commits each write at once.
 * Key prefixes from HelperBase keep page settings, pilot settings and fixed keys apart.
 * getMainSite picks the site through three fallbacks, adds a trailing slash and stores the result
 * in mainSiteCache, which getConfigSite and getAuthSite build on. isReady stays false until init
 * has run. HTTP headers gather in a map held by this instance, and makeHttpHeader hands out copies
 * of it.
 */
package com.evmelin.android.edu;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Settings of the app in the "EDU" preferences: main site, pilot, page path and HTTP maps.
 * The statics are set by Config's static block; until Config itself is loaded they keep these
 * defaults, so none of them is null.
 */
public class ConfigBase {

	public static String PILOT_TAGNAME				= "";
	public static String CONF_SITE_PUSH				= "";
	public static String CONF_SITE_MAIN				= "";
	public static String CONF_SITE_MAIN_IP			= "";
	public static String CONF_PATH_PAGE				= "";
	public static String APP_LOG_TAG				= "EVMELIN_EDU";

	public static boolean RULE_SUPPORT_PICKIMAGE	= false;
	public static boolean RULE_SUPPORT_PICKVOICE	= false;
	public static boolean RULE_SUPPORT_ALBUMFOTO	= false;
	public static boolean RULE_SUPPORT_UNREADRED	= false;

	public static long RULE_SERVICE_POOLING_INTERVAL_WIFI	= 0L;
	public static long RULE_SERVICE_POOLING_INTERVAL_MOBI	= 0L;
	public static int RULE_SERVICE_POOLING_STARTUP			= 0;
	public static int RULE_VALUE_SPLASHSCREEN				= 0;

	protected Context context;
	/**
	 * "" means the site is not resolved yet, and getMainSiteCache treats it as a miss.
	 */
	protected String mainSiteCache = "";
	protected boolean isInit = false;

	/**
	 * Held only in memory for this instance and never written to preferences.
	 */
	private HashMap<String, String> httpHeader = new HashMap<String, String>();

	public ConfigBase(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	private SharedPreferences getPreferences() {
		// The file is opened again on every read and write; multi-process mode lets it be reloaded
		// after another process has changed it.
		return context.getSharedPreferences(HelperBase.APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
	}

	public String getValue(String key, String def) {
		return getPreferences().getString(key, def);
	}

	public void setValue(String key, String value) {
		// commit() writes synchronously, so the caller waits until the file is saved.
		getPreferences().edit().putString(key, value).commit();
	}

	// Page settings (getconfig/setconfig, ${name} in URLs)
	public String getConfig(String key) {
		// Example: getConfig("theme") reads the key SETTINGS_PREFIX + "theme" and yields "" when
		// it is absent.
		return getValue(HelperBase.SETTINGS_PREFIX + key, "");
	}

	public void setConfig(String key, String value) {
		setValue(HelperBase.SETTINGS_PREFIX + key, value);
	}

	// HTTP
	public HashMap<String, String> makeHttpParams() {
		return new HashMap<String, String>();
	}

	public HashMap<String, String> makeHttpHeader() {
		// A copy, so callers can add headers for one request without changing the shared map.
		return new HashMap<String, String>(httpHeader);
	}

	public void appendHttpHeader(String key, String value) {
		httpHeader.put(key, value);
	}

	// Sites
	public String addTailSlash(String url) {
		return (url == null || url.endsWith("/")) ? url : url + "/";
	}

	/**
	 * The site set by setMainSite, else the pilot portal, else CONF_SITE_MAIN.
	 */
	public String getMainSite() {
		String site = getValue(HelperBase.SETTINGS_MAINURL, "");
		if (TextUtils.isEmpty(site)) {
			site = getPilotConfig("PORTAL", "");
		}
		if (TextUtils.isEmpty(site)) {
			site = CONF_SITE_MAIN;
		}
		// Every call refreshes the cache. When all three sources are empty the cache holds "/",
		// which counts as filled.
		mainSiteCache = addTailSlash(site);
		return mainSiteCache;
	}

	public String getMainSiteCache() {
		return TextUtils.isEmpty(mainSiteCache) ? getMainSite() : mainSiteCache;
	}

	public void setMainSite(String url) {
		setValue(HelperBase.SETTINGS_MAINURL, url);
		// Refreshes mainSiteCache; without this call, getMainSiteCache would keep returning the
		// old site.
		getMainSite();
	}

	public String getConfigSite() {
		return getMainSiteCache() + "rpc/system/config/";
	}

	public String getAuthSite() {
		return getMainSiteCache() + "rpc/system/auth/";
	}

	// Pilot
	public String getPilotName() {
		return getValue(HelperBase.SETTINGS_PILOTNAME, "");
	}

	public void setPilotName(String name) {
		setValue(HelperBase.SETTINGS_PILOTNAME, name);
	}

	public String getPilotConfig(String key, String def) {
		// getPilotConfig("PORTAL", ...) reads the key that setPilotPortal writes, which is
		// getMainSite's second fallback.
		return getValue(HelperBase.SETTINGS_PREFIX + "PILOT_" + key, def);
	}

	public void setPilotPortal(String portal) {
		setValue(HelperBase.SETTINGS_PREFIX + "PILOT_PORTAL", portal);
	}

	public String getPagePath() {
		String path = getValue(HelperBase.SETTINGS_PAGEURL, "");
		return TextUtils.isEmpty(path) ? CONF_PATH_PAGE : path;
	}

	public void setPagePath(String path) {
		setValue(HelperBase.SETTINGS_PAGEURL, path);
	}

	// Config reply
	public void init() {
		// The site is resolved before the flag is set, so a ready config already has a cached
		// site.
		getMainSite();
		isInit = true;
	}

	/**
	 * Stores the portal suffix (read by Config.getPortalURL).
	 */
	public void parseConfig(String json) {
		String portal = Helper.getJSONString(json, "portal");
		// An empty portal stores "", which replaces any suffix saved earlier.
		setValue("CONF_SETTINGS_PORTAL", TextUtils.isEmpty(portal) ? "" : portal);
	}

	public boolean isReady() {
		return isInit;
	}

	public String getMessage() {
		return getValue(HelperBase.SETTINGS_MSG, "");
	}

	public void clearMessage() {
		setValue(HelperBase.SETTINGS_MSG, "");
	}

	public long getTimestampSpan() {
		return 0L;
	}
}
