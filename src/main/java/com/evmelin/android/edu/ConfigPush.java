package com.evmelin.android.edu;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Push settings: engine keys (an empty key switches the engine off) and the push site.
 */
public class ConfigPush extends ConfigBase {

	public static String CONF_PUSHKEY_JG			= "";
	public static boolean CONF_PUSHDEBUG_JG			= false;
	public static boolean CONF_PUSHDEBUG_BE			= false;

	public ConfigPush(Context context) {
		super(context);
	}

	/**
	 * Key of a push engine (BE, BD, MI_ID, MI_KEY...), as the config reply's "push" object gave it.
	 */
	public String getPushKey(String engine) {
		return getValue("CONF_SETTINGS_PUSHKEY_" + engine, "");
	}

	public String getPushSite() {
		// CONF_SITE_PUSH wins when set. Otherwise main site "s/" gives "s/rpc/push/".
		return TextUtils.isEmpty(CONF_SITE_PUSH) ? getMainSiteCache() + "rpc/push/" : addTailSlash(CONF_SITE_PUSH);
	}

	@Override
	public void parseConfig(String json) {
		super.parseConfig(json);
		try {
			JSONObject keys = new JSONObject(json).getJSONObject("push");
			for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
				String engine = it.next();
				// Each engine is stored under the key getPushKey reads. Engines absent from the
				// reply keep their stored keys.
				setValue("CONF_SETTINGS_PUSHKEY_" + engine, keys.getString(engine));
			}
		} catch (Exception e) {
			// no "push" object: the stored keys stay
		}
	}
}
