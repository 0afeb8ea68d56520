/*
 * Keeps one shared holder for the signed-in user's credentials and profile strings, stored in the
 * "EDU" app storage through MagicContext, along with default HTTP parameter and header maps built
 * from Config. login posts a name and password to the auth site and, when the reply carries a
 * token, stores the name, token and permission. verify reposts the stored name and token, saves
 * the session cookie from the reply headers into Config, and refreshes the stored profile through
 * parseJSON. The getters marked @JavascriptInterface let WebView scripts read the stored values.
 * getInstance creates the object on first use.
 */
package com.evmelin.android.edu.tjnkyy.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.Helper;

import java.net.HttpURLConnection;
import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

public class Authentication {
	public static final String BUNDLE_AUTH_SESSION_KEY = "AUTH_SESSION_KEY";
	public static final String BUNDLE_AUTH_STATUS_KEY = "AUTH_STATUS_KEY";
	/**
	 * Results of verify: AUTHED when the server returns a token and data, UNAUTH when no name or
	 * token is stored or the reply has no usable data, and UNKOWN when there is no network or no
	 * HTTP 200 reply.
	 */
	public static final int AUTH_STATUS_AUTHED = 22;
	public static final int AUTH_STATUS_UNAUTH = 11;
	public static final int AUTH_STATUS_UNKOWN = 0;

	public final int version = 1;
	private SharedPreferences settings;
	private Context context;
	private Config appConfig;
	/**
	 * Headers of the last HTTP 200 reply to verify, null until then; its getter returns this map
	 * itself, while the other two getters return copies.
	 */
	private HashMap<String, String> verifiedHeader;
	private HashMap<String, String> httpParam;
	private HashMap<String, String> httpHeader;
	private String error;

	public HashMap<String, String> getVerifiedHeader() {
		return verifiedHeader;
	}

	/**
	 * HashMap.clone gives a shallow copy, so callers can add per-request entries without changing
	 * these defaults.
	 */
	public HashMap<String, String> getHttpParam() {
		return (HashMap<String, String>) httpParam
				.clone();
	}

	public HashMap<String, String> getHttpHeader() {
		return (HashMap<String, String>) httpHeader
				.clone();
	}

	private MagicContext magicContext;

	public static Authentication instance;

	public static Authentication getInstance(Context context) {
		if (instance == null) {
			Log.d(Config.APP_LOG_TAG, "[Authen:init] To Create Authentication...");
			// Holds the application context, so the single instance does not keep the caller's
			// activity.
			instance = new Authentication(context.getApplicationContext());
		}
		return instance;
	}

	private Authentication(Context appContext) {

		// With a null context every field stays null; setValue then does nothing and getValue
		// returns "".
		if (appContext != null) {
			context = appContext;
			appConfig = Config.getInstance(context);
			httpParam = appConfig.makeHttpParams();
			httpHeader = appConfig.makeHttpHeader();
			magicContext = new MagicContext(context);
			// Contact opens the same "EDU" store, so both classes read and write one key space.
			magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
		}

	}

	public int getVersion() {
		return version;
	}

	private void setValue(String key, String val) {
		if (magicContext != null) {
			magicContext.appStorageSet(key, val);
		}
	}

	private String getValue(String key) {
		String val = "";
		if (magicContext != null) {
			// Reloads before each read so values written by another process are seen; a missing
			// key reads as "".
			magicContext.appStorageReload();
			val = magicContext.appStorageGet(key, "");
		}

		return val;
	}

	public void setInfo(String info) {
		setValue("JSONINFO", info);
	}

	public void setHttpParam(String key, String val) {
		httpParam.put(key, val);
	}

	public void setHttpHeader(String key, String val) {
		httpHeader.put(key, val);
	}

	@JavascriptInterface
	public String getInfo() {
		return getValue("JSONINFO");
	}

	public void setNickname(String nickname) {
		setValue("NICKNAME", nickname);
	}

	@JavascriptInterface
	public String getNickname() {
		return getValue("NICKNAME");
	}

	public void setRole(String role) {
		setValue("USERROLE", role);
	}

	@JavascriptInterface
	public String getRole() {
		return getValue("USERROLE");
	}

	public void setName(String name) {
		Log.d(Config.APP_LOG_TAG,"[Authen:setName] name="+name);
		// The stored name keeps its case, but the request parameter is upper-cased: "alice" is
		// stored as "alice" and sent as "ALICE".
		setHttpParam("name", name.toUpperCase());
		setValue("USERNAME", name);
	}

	@JavascriptInterface
	public String getName() {
		return getValue("USERNAME");
	}

	public void setToken(String token) {
		Log.d(Config.APP_LOG_TAG,"[Authen:setToken]");
		// Putting the token into httpParam means every later getHttpParam copy carries it.
		setHttpParam("token", token);
		setValue("USERTOKEN", token);
	}

	@JavascriptInterface
	public String getToken() {
		return getValue("USERTOKEN");
	}

	public void setPermission(String perm) {
		setValue("PERMISSION", perm);
	}

	@JavascriptInterface
	public String getPermission() {
		return getValue("PERMISSION");
	}

	public void setError(String err) {
		this.error = err;
	}

	public String getError() {
		return this.error;
	}

	/**
	 * Clears the token and permission but keeps the name, so a later verify returns UNAUTH.
	 */
	public void logout() {
		if (context!=null) {
		}
		setToken("");
		setPermission("");
	}

	public boolean login(String username, String password) {
		boolean ret = false;

		// The copy keeps the shared defaults intact while "name" is replaced by the raw username
		// and "pwd" is added.
		HashMap<String, String> param = (HashMap<String, String>) httpParam
				.clone();
		param.put("name", username);
		param.put("pwd", password);

		String authSite = appConfig.getAuthSite();
		// With no network or a null reply, nothing stored changes and false is returned; a reply
		// without a token clears the stored token.
		if (magicContext.isNetworkAvailable()) {
			String response = MagicUtils.httpPost(authSite, param, httpHeader);
			if (response != null) {
				String token = getOptionFromJson(response, "token");

				if (!TextUtils.isEmpty(token)) {
					ret = true;
					setName(username);
					setToken(token);
					setPermission(getOptionFromJson(response, "permission"));
				} else {
					setToken("");
				}
			}
		}

		return ret;
	}

	/**
	 * Returns key from the reply's data part only when the parsed errcode is "0" and data is
	 * present; any other case, including empty json, gives "".
	 */
	public String getOptionFromJson(String json, String key) {
		String ret = "";
		if (TextUtils.isEmpty(json)!=true) {
			HashMap<String, String> retObj = Helper.parseBizJSON(json);
			if (retObj.get("errcode").equals("0") && retObj.containsKey("data")) {
				ret = Helper.getJSONString(retObj.get("data"), key);
			}
		}
		return ret;
	}
	
	/**
	 * body is the data part of a reply; nothing is stored unless name and body are non-empty and
	 * body has a token, and then all six values are overwritten.
	 */
	public void parseJSON(String name,String body){
		if ((TextUtils.isEmpty(name)!=true) && (TextUtils.isEmpty(body)!=true)){
			String token = Helper.getJSONString(body, "token");
			String nickname = Helper.getJSONString(body, "nickname");
			String permission = Helper.getJSONString(body, "permission");
			String role = Helper.getJSONString(body, "role");
			
			if (TextUtils.isEmpty(token)!=true) {
				setName(name);
				setToken(token);
				setNickname(nickname);
				setPermission(permission);
				setInfo(body);
				setRole(role);
			}
 		}
	}

	public int verify() {
		Log.v(Config.APP_LOG_TAG,"[Authen:verify]");
		int ret = Authentication.AUTH_STATUS_UNAUTH;
		String name = this.getName();
		String token = this.getToken();
		Log.d(Config.APP_LOG_TAG,"[Authen:verify] name="+name);
		String authSite = appConfig.getAuthSite();
		if (TextUtils.isEmpty(name) != true
				&& TextUtils.isEmpty(token) != true) {
			if (magicContext.isNetworkAvailable()) {
				HashMap<String, String> param = (HashMap<String, String>) httpParam
						.clone();
				param.put("name", name);
				param.put("token", token);
				param.put("pwd", "");
				Log.d(Config.APP_LOG_TAG,"[Authen:verify] "+authSite);
				// The map from httpPostX is read for "code", "data" and "header".
				HashMap<String, Object> postRet = MagicUtils.httpPostX(
						authSite, param, httpHeader);
				Log.d(Config.APP_LOG_TAG,"[Authen:verify] result code = "+postRet.get("code"));
				String response = (String) postRet.get("data");
				int status = (Integer) postRet.get("code");
				if (status == HttpURLConnection.HTTP_OK) {
					verifiedHeader = (HashMap<String, String>) postRet
							.get("header");
					// Make the cookie header also available under its lower-case name
					if (verifiedHeader.containsKey("Set-Cookie")) {
						verifiedHeader.put("set-cookie",
								verifiedHeader.get("Set-Cookie"));
					}

					// Keeps only the connect.sid value: "connect.sid=abc; Path=/" gives "abc", and
					// with no ";" after it the rest of the string is kept; if the name is absent,
					// the whole header is stored.
					if (verifiedHeader.containsKey("set-cookie")) {
						String cookie = verifiedHeader.get("set-cookie");
						String pattern = "connect.sid=";
						String end = ";";
						int s = cookie.indexOf(pattern);
						if (s != -1) {
							s += pattern.length();
							int e = cookie.indexOf(end, s);
							cookie = e != -1 ? cookie.substring(s, e) : cookie.substring(s);
						}
						if (TextUtils.isEmpty(cookie) != true) {
							appConfig.setValue(
									"CONF_SETTINGS_SESSIONID", cookie);
						}
					}
				} else {
					// A non-200 status is handled like a missing reply and yields UNKOWN.
					response = null;
				}

				if (response == null) {
					ret = Authentication.AUTH_STATUS_UNKOWN;
				} else {
					String replyToken = getOptionFromJson(response, "token");

					// A reply without a token wipes the stored token, so the next verify fails at
					// the empty-token check.
					if (TextUtils.isEmpty(replyToken)) {
						setToken("");
					} else {
						// Only the data part goes to parseJSON, which takes token, nickname,
						// permission and role from it.
						response = Helper.getJSONString(response, "data");
						if (TextUtils.isEmpty(response) != true) {
							parseJSON(name,response);
							ret = Authentication.AUTH_STATUS_AUTHED;
						}
					}
				}
			} else {
				ret = Authentication.AUTH_STATUS_UNKOWN;
			}
		}
		return ret;
	}

}
