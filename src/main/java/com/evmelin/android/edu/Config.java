/*
 * Holds the app's configuration on top of ConfigPush: the static block fixes site URLs and feature
 * flags, and an instance keeps server-provided settings that are persisted through
 * getValue/setValue. A config request posted to the config site is parsed by parseConfig into
 * storage, message, map, portal and plugin values plus a server clock offset. setMainSite runs
 * that request on a background thread and then notifies the page to refresh. One shared instance
 * is created lazily by getInstance.
 */
package com.evmelin.android.edu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import net.fennono.android.utils.MagicUtils;

public class Config extends ConfigPush {
	
	public static final int RULE_UPLOAD_IMAGE_MAX 				= 3;			// 发送图片的最多数目
	public static final int RULE_UPLOAD_IMAGE_THUMB_MAXSIZE 	= 160;			// 上传图片缩略图的边
	public static final int RULE_BANNER_ROLL_INTERVAL 			= 6000;			// msec

	/**
	 * Lazily created by getInstance and shared by all callers.
	 */
	public static Config instance = null;
	
	private String dnsConf = "";
	private String ossConf = "";
	private String mapConf = "";
	private String pluginsConf = "";
	private String portalConf = "";
	private long localTimestamp = 0;
	private long serverTimestamp = 0;				// 计时
	
	private String msgConf = "";
	private String msgDone = "";

	static {

		// Sets the inherited static site URLs, feature flags and polling intervals when the class
		// loads; the log tag is built from the pilot tag name.
		PILOT_TAGNAME               	= "TJNKYY";

		CONF_SITE_PUSH					= "";
		CONF_SITE_MAIN					= "https://portal.example/";				// default main site
		CONF_SITE_MAIN_IP				= "https://portal.example/";		// default main site
		CONF_PATH_PAGE					= "file:///android_asset/apps/edu2017b/";

		RULE_SUPPORT_PICKIMAGE			= true;							// Support upload photos
		RULE_SUPPORT_PICKVOICE			= true;							// Support send vocies
		RULE_SUPPORT_ALBUMFOTO			= true;							// Build Album fotos
		RULE_SUPPORT_UNREADRED			= true;							// Unread message alert

		RULE_SERVICE_POOLING_INTERVAL_WIFI	= 240000L;					// 240 seconds  get msg
		RULE_SERVICE_POOLING_INTERVAL_MOBI	= 960000L;					// 960 seconds  get msg
		RULE_SERVICE_POOLING_STARTUP		= 4000;						// 4000 mseconds
		RULE_VALUE_SPLASHSCREEN				= 1600;						// 1600 msec

		APP_LOG_TAG                 		= "EVMELIN_EDU_" + PILOT_TAGNAME;

	}

	public Config(Context context) {
		super(context);

		// Restores persisted values; any exception leaves the remaining fields at their empty
		// defaults.
		if (context != null) {
			try {
				// Conf
				dnsConf = this.getValue("CONF_SETTINGS_DNS" , "");
				ossConf = this.getValue("CONF_SETTINGS_OSS" , ossConf);
				mapConf = this.getValue("CONF_SETTINGS_MAP", mapConf);
				portalConf = this.getValue("CONF_SETTINGS_PORTAL",
						portalConf);
				pluginsConf = this.getValue("CONF_SETTINGS_PLUGINS",
						pluginsConf);
				//Message
				msgConf = this.getValue("CONF_SETTINGS_MSG" , msgConf);
				msgDone = this.getValue("CONF_SETTINGS_MSG_DONE", msgDone);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The first caller's context builds the instance, and later contexts are ignored.
	 */
	public static Config getInstance(Context context) {
		if (instance == null) {
			Log.d(APP_LOG_TAG,"[Config:getInstance]Create Configuration...");
			instance = new Config(context);
		}
		return instance;
	}

	@Override
	public long getTimestampSpan() {
		// The difference between the device and server clocks, both captured in parseConfig; for
		// example local 1000 and server 1600 give 600, and a missing server time gives 0.
		return Math.abs(localTimestamp - serverTimestamp);
	}

	public String getUploadSite() {
		// Before init has finished it resolves the main site afresh; afterwards it uses the cached
		// value.
		return (isInit ? getMainSiteCache() : getMainSite()) + "rpc/data/upload/";
	}

	public String getStorageUrl() {
		Log.d(APP_LOG_TAG,"[Config:getStorageUrl]var="+ ossConf +" xml="+ this.getValue("CONF_SETTINGS_OSS", mainSiteCache));
		// Falls back to the cached main site when no storage URL has been saved.
		return this.getValue("CONF_SETTINGS_OSS", mainSiteCache);
	}

	public String getConfigMap() {
		return this.getValue("CONF_SETTINGS_MAP", "");
	}

	public String getPortalURL(String url) {
		if (url.toLowerCase().indexOf("http") == 0) {
			return url + this.getValue("CONF_SETTINGS_PORTAL", "");
		} else {
			return url; // Local File URL:android_assets
		}
	}

	@Override
	public String getMessage() {
		// The notice is hidden once acknowledged: with msgConf "A" and msgDone "" this returns
		// "A", and after clearMessage it returns "".
		return (msgConf.equals(msgDone) ? "" : msgConf);
	}

	@Override
	public void clearMessage() {
		// Marks the current notice as seen, both in memory and in storage.
		this.setValue("CONF_SETTINGS_MSG_DONE", (msgDone = msgConf));
	}

	/**
	 * Ready once a non-empty map was loaded from storage at construction or from a config reply.
	 */
	@Override
	public boolean isReady() {
		return !TextUtils.isEmpty(mapConf);
	}

	@Override
	public void parseConfig(String json) {

		// Base parsing runs first, then every string field is turned from null or empty into ""
		// before it is used or saved.
		super.parseConfig(json);
		msgConf = Helper.getJSONString(json, "notice");
		msgConf = TextUtils.isEmpty(msgConf) ? "" : msgConf;
		this.setValue("CONF_SETTINGS_MSG", msgConf);

		ossConf = Helper.getJSONString(json, "oss");
		ossConf = TextUtils.isEmpty(ossConf) ? "" : ossConf;
		dnsConf = Helper.getJSONString(json, "dns");
		dnsConf = TextUtils.isEmpty(dnsConf) ? "" : dnsConf;

		portalConf = Helper.getJSONString(json, "portal");
		portalConf = TextUtils.isEmpty(portalConf) ? "" : portalConf;

		Log.d(APP_LOG_TAG, "[Config:parseConfig]ossConf="+ ossConf);
		// Without an oss entry, storage falls back to the cached main site; the saved value always
		// ends in a slash.
		if (TextUtils.isEmpty(ossConf)) {
			ossConf = this.addTailSlash(mainSiteCache);
		}
		Log.d(APP_LOG_TAG, "[Config:parseConfig]ossConf="+ ossConf);
		this.setValue("CONF_SETTINGS_DNS", dnsConf);
		this.setValue("CONF_SETTINGS_OSS", this.addTailSlash(ossConf));

		// save
		String map = Helper.getJSONString(json, "map");
		// An empty map in the reply keeps the earlier map, so isReady does not turn false after a
		// reply without a map.
		if (!TextUtils.isEmpty(map)) {
			mapConf = map;
			this.setValue("CONF_SETTINGS_MAP", mapConf);
		}

		// Calculate time span
		localTimestamp = System.currentTimeMillis();
		// A missing or non-numeric time sets the server time to the local time, so the span
		// becomes 0.
		try {
			String timestamp = Helper.getJSONString(json, "time");
			serverTimestamp = Long.parseLong(timestamp);
		} catch (Exception e) {
			serverTimestamp = localTimestamp;
		}

		// plugins
		pluginsConf = Helper.getJSONString(json, "plugins");
		// The field takes the new value even when it is empty, but storage is only overwritten by
		// a non-empty value.
		if (!TextUtils.isEmpty(pluginsConf)) {
			this.setValue("CONF_SETTINGS_PLUGINS", pluginsConf);
		}

		Log.d(APP_LOG_TAG, "[Config:parseConfig]mapConf="+ mapConf);
		Log.d(APP_LOG_TAG, "[Config:parseConfig]portalConf="+ portalConf);
		Log.d(APP_LOG_TAG, "[Config:parseConfig]pluginsConf="+ pluginsConf);
	}
	public void setSaveFluxMode(String mode) {
		// Any case of "on" is saved as "ON"; null or anything else is saved as "OFF".
		if (mode != null && mode.toUpperCase().equals("ON")) {
			mode = "ON";
		} else {
			mode = "OFF";
		}
		super.setValue("SAVEFLUX", mode);
	}

	public String getSaveFluxMode() {
		// Defaults to ON when nothing has been saved.
		return super.getValue("SAVEFLUX", "ON");
	}

	public boolean isSaveFluxMode() {
		return getSaveFluxMode().equals("ON");
	}

	@Override
	public void init() {
		Log.v(APP_LOG_TAG, "[Config:init]");

		getMainSite();
		// A blocking HTTP post, so it needs to run off the main thread, as setMainSite does.
		String json = MagicUtils.httpPost(getConfigSite(), makeHttpHeader());
		Log.v(APP_LOG_TAG, "[Config:init] config=" + json);
		if (!TextUtils.isEmpty(json)) {

			String content = Helper.parseBizJSON(json).get("data");
			if (!TextUtils.isEmpty(content)) {

				parseConfig(content);
			} else {

				Log.w(APP_LOG_TAG, "[Config:init] Config content is empty");
			}
		} else {

			Log.w(APP_LOG_TAG, "[Config:init] Can't get config content");
		}

		// Set even when the request or parsing failed, so getUploadSite switches to the cached
		// site either way.
		isInit = true;
	}

	@Override
	public void setMainSite(final String url) {
		// The base class updates the site first so init posts to the new config site; the page is
		// asked to refresh only when a non-empty URL was given.
		super.setMainSite(url);

		// 首先请求配置接口
		new Thread() {
			@Override
			public void run() {

				init();
				// 通知页面刷新数据
				if (!TextUtils.isEmpty(url)) {

					Helper.emitAppEvent(context, "invokeAction", "renew_portal");
				}
			}
		}.start();
	}

	@Override
	public void setPilotPortal(String portal) {
		super.setPilotPortal(portal);

		Log.v(APP_LOG_TAG, "Config[]: setPilotPortal() "+ portal);
		// Changing the portal clears the saved push tag.
		this.setValue("CONF_SETTINGS_PUSHTAG", "");
	}
	
	public String _getMainSite() {
		getPilotName();
		String portal = this.getPilotConfig("PORTAL", "");
		// Uses the pilot's PORTAL setting, or the default site when it is empty, and caches it
		// with a trailing slash.
		mainSiteCache = this.addTailSlash(TextUtils.isEmpty(portal) ? "https://portal.example/" : portal);
		Log.v(APP_LOG_TAG, "[Config:getMainSite] mainSite="+ mainSiteCache);
		return mainSiteCache;
	}

	public static void main(String[] args) {
	}

}
