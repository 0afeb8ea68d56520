/*
 * Keeps one process-wide login state: user name, token, permission, nickname, role and the raw
 * info JSON are written to and read from MagicContext app storage named "EDU", which is reloaded
 * before every read. It also holds base HTTP parameters and headers built by Config, and setName
 * and setToken copy their values into those parameters, so later requests built from getHttpParam
 * carry them. login and verify post to Config's auth site and, on success, store what comes back
 * through the same setters. The getters marked @JavascriptInterface can be called from a WebView's
 * JavaScript.
 */
package com.evmelin.android.edu.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;

import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicUtils;

public class Authentication {
    public final int version = 1;

    public static final String BUNDLE_AUTH_SESSION_KEY = "AUTH_SESSION_KEY";
    public static final String BUNDLE_AUTH_STATUS_KEY = "AUTH_STATUS_KEY";

    /**
     * Results of verify: UNKOWN when the network is unavailable or no reply body is kept (a code
     * other than 200 or a null body), UNAUTH when no name or token is stored or the reply lacks a
     * token or data, AUTHED otherwise.
     */
    public static final int AUTH_STATUS_UNKOWN = 0;
    public static final int AUTH_STATUS_AUTHED = 22;
    public static final int AUTH_STATUS_UNAUTH = 11;

    private Context context;
    private HashMap<String, String> httpParam;
    private HashMap<String, String> httpHeader;
    private HashMap<String, String> verifiedHeader;
    private SharedPreferences settings;
    private MagicContext magicContext;
    private Config appConfig;
    private String error;

    public static Authentication instance = null;

    /**
     * Creates the instance on the first call from the application context; later calls return it
     * and ignore the argument, so the context is only dereferenced on that first call.
     */
    public static Authentication getInstance(Context context) {
        if (instance == null) {
            Log.d(Config.APP_LOG_TAG, "[Authen:init] To Create Authentication...");
            instance = new Authentication(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * With a null context every field stays null; setValue and getValue check for that, but the
     * other methods use the fields directly.
     */
    private Authentication(Context context) {
        if (context != null) {
            this.context = context;
            appConfig   = Config.getInstance(context);
            httpParam   = appConfig.makeHttpParams();
            httpHeader  = appConfig.makeHttpHeader();
            magicContext  = new MagicContext(context);
            // Contact opens the same storage name, so both classes see the same keys.
            magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
        }
    }

	public int getVersion() {
		return this.version;
	}
	
	public HashMap<String, String> getVerifiedHeader() {
		return verifiedHeader;
	}
	
    /**
     * HashMap.clone is a shallow copy, so callers can add entries such as a password without
     * changing the shared parameters.
     */
    public HashMap<String, String> getHttpParam() {
    	return (HashMap<String, String>)this.httpParam.clone();
    }

    public HashMap<String, String> getHttpHeader() {
        return (HashMap<String, String>)this.httpHeader.clone();
    }

    private void setValue(String key, String value) {
        if (magicContext != null)
            magicContext.appStorageSet(key, value);
    }

    /**
     * Reloading first lets a value written by another process be seen. Returns "" when the key is
     * absent or no storage was opened.
     */
    private String getValue(String key) {
        String val = "";
        if (magicContext != null) {
            magicContext.appStorageReload();
            val = magicContext.appStorageGet(key, "");
        }

        return val;
    }

    public void setInfo(String input) {
        setValue("JSONINFO", input);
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

    public void setNickname(String nick) {
        setValue("NICKNAME", nick);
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
        Log.d(Config.APP_LOG_TAG, "[Authen:setName] name=" + name);

        // Only the request parameter is upper-cased; storage keeps the name as given, so "alice"
        // is sent as "ALICE" but getName returns "alice". Contact and Group upper-case it again
        // where they key data by name. A null name throws here.
        setHttpParam("name", name.toUpperCase());

		setValue("USERNAME", name);
	}

    @JavascriptInterface
    public String getName() {
        return getValue("USERNAME");
    }

	public void setToken(String token) {
        Log.d(Config.APP_LOG_TAG, "[Authen:setToken] token=" + (TextUtils.isEmpty(token) ? "" : "***"));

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
	 * The name stays stored, so a later verify finds an empty token and returns UNAUTH without a
	 * network call.
	 */
	public void logout() {
        setToken("");
        setPermission("");
    }

	/**
	 * The password goes only into a copy of the parameters. Returns true only when the network is
	 * up, the post returns a body, and that body has errcode "0" with a non-empty token in data; a
	 * null body leaves the stored token as it was, and a body without a token clears it.
	 */
	public boolean login(String name, String pwd) {
		HashMap<String, String> param = (HashMap<String, String>)this.httpParam.clone();

		param.put("name", name);
		param.put("pwd", pwd);

		String authSite = appConfig.getAuthSite();

		boolean flag = false;
		if (magicContext.isNetworkAvailable()) {
			String result = MagicUtils.httpPost(authSite, param, this.httpHeader);
			if (result != null) {
				String token = getOptionFromJson(result, "token");
				if (!TextUtils.isEmpty(token)) {
					setName(name);
					setToken(token);
                    String permission = getOptionFromJson(result, "permission");
					setPermission(permission);
					flag = true;
				} else {
					setToken("");
				}
			}
		}

		return flag;
	}

    /**
     * Returns "" unless the body parses with errcode "0" and a data entry; then the option is read
     * from that data text. For example, an errcode of "1" gives "" even if data holds the option.
     */
    public String getOptionFromJson(String jsonString, String optionName) {
        String optionValue = "";
        if (!TextUtils.isEmpty(jsonString)) {
            HashMap<String, String> data = Helper.parseBizJSON(jsonString);
            String errCode = data.get("errcode");
            if (errCode.equals("0") && data.containsKey("data")) {
                optionValue = Helper.getJSONString(data.get("data"), optionName);
            }
        }
        return optionValue;
    }

    public void parseJSON(String name, String JSON) {
        // Nothing is stored unless name, JSON and the token inside JSON are all non-empty; then
        // all six values are overwritten from JSON, and JSON itself is kept as the info.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(JSON)) {
            String token = Helper.getJSONString(JSON, "token");
            String nickname = Helper.getJSONString(JSON, "nickname");
            String permission = Helper.getJSONString(JSON, "permission");
            String role = Helper.getJSONString(JSON, "role");
            if (!TextUtils.isEmpty(token)) {
                setName(name);
                setToken(token);
                setNickname(nickname);
                setPermission(permission);
                setInfo(JSON);
                setRole(role);
            }
        }
    }

	public int verify() {
        Log.v(Config.APP_LOG_TAG, "[Authen:verify]");

        HashMap<String, Object> result;
        int status = AUTH_STATUS_UNKOWN;

        String name = getName();
        String token = getToken();
        Log.d(Config.APP_LOG_TAG, "[Authen:verify] name=" + name + " token=" + (TextUtils.isEmpty(token) ? "" : "***"));

        String authSite = appConfig.getAuthSite();

        // Without a stored name and token no request is sent and the result is UNAUTH.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(token)) {
            if (magicContext.isNetworkAvailable()) {
                String resultStr = null;
                int code = 0;

                HashMap<String, String> param = (HashMap<String, String>)this.httpParam.clone();

                param.put("name", name);
                param.put("token", token);
                // The stored token is sent in place of a password, which goes as an empty string.
                param.put("pwd", "");

                Log.d(Config.APP_LOG_TAG, "[Authen:verify] " + authSite + " header="+this.httpHeader);
                result = MagicUtils.httpPostX(authSite, param, this.httpHeader);
                Log.d(Config.APP_LOG_TAG, "[Authen:verify] result code = " + result.get("code"));
                resultStr = (String) result.get("data");
                code = (Integer) result.get("code");

                if (code == 200) {
                    verifiedHeader = (HashMap<String, String>) result.get("header");

                    // Map keys are case-sensitive, so the header is copied under the lower-case
                    // key and the check below finds it under either spelling.
                    if (verifiedHeader.containsKey("Set-Cookie")) {
                    	verifiedHeader.put("set-cookie", verifiedHeader.get("Set-Cookie"));
                    }
                    if (verifiedHeader.containsKey("set-cookie")) {
                        String cookie = verifiedHeader.get("set-cookie");
                        if (!TextUtils.isEmpty(cookie)) {
                            appConfig.setValue("CONF_SETTINGS_COOKIES", cookie);

                            String sidkey = "connect.sid=";
                            int sidStart = cookie.indexOf(sidkey);
                            if (sidStart != -1) {
                                int start = sidStart + sidkey.length();
                                // end is the first ";" after start, or the end of the value. For example,
                                // in "connect.sid=abc; Path=/", start is 12 and end is 15, which gives "abc".
                                int end = cookie.indexOf(";", start);
                                String sessionId = cookie.substring(start, end == -1 ? cookie.length() : end);
                                appConfig.setValue("CONF_SETTINGS_SESSIONID", sessionId);
                            }
                        }
                    }
                } else {
                    // A non-200 answer skips the parsing below, so status stays UNKOWN and stored
                    // credentials are kept.
                    resultStr = null;
                }

                if (resultStr != null) {
                    // Any parsed reply starts as UNAUTH. A reply without a token clears the stored
                    // one; a reply with one is AUTHED only when its data is non-empty, and that
                    // data goes through parseJSON, which stores the values it holds under the
                    // stored name.
                    status = AUTH_STATUS_UNAUTH;
                    String replyToken = getOptionFromJson(resultStr, "token");
                    if (TextUtils.isEmpty(replyToken)) {
                        setToken("");
                    } else {
                        String data = Helper.getJSONString(resultStr, "data");
                        if (!TextUtils.isEmpty(data)) {
                            parseJSON(name, data);
                            status = AUTH_STATUS_AUTHED;
                        }
                    }
                }
            } else {
                status = AUTH_STATUS_UNKOWN;
            }
        } else {
            status = AUTH_STATUS_UNAUTH;
        }

        return status;
	}
}
