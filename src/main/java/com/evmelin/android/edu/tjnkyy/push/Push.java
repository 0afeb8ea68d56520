/*
 * Starts the configured push SDKs, keeps each engine's registration uid in memory and in app
 * storage, and relays commands and messages to the push service as broadcast intents. The static
 * helpers wrap one key/value pair in a Bundle and broadcast it to a receiver action taken from the
 * message id, and init starts PushService on a background thread when it is not already running.
 * Each instance runs a Handler loop that calls makeup from time to time; makeup posts to the
 * server's missed-message endpoint and broadcasts each message it gets back. lastMakeupTimestamp
 * is shared by makeup, retrievePush and that loop, so any recent fetch puts off the next poll.
 */
package com.evmelin.android.edu.tjnkyy.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.ConfigBase;
import com.evmelin.android.edu.tjnkyy.HelperPush;
import com.evmelin.android.edu.tjnkyy.data.Message;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Push {
	public static final String APP_LOG_TAG =Config.APP_LOG_TAG; 
	
	public final static String APP_PUSH_SERVICE = "com.evmelin.android.edu.tjnkyy.push.PushService";	
	/**
	 * Prefix of the broadcast action: notifyService appends a tag taken from the message id, and
	 * APP_PUSH_RECEIVER, the default, appends the app's own suffix.
	 */
	public final static String APP_PUSH_RECEIVER_PRE = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.";
	public final static String APP_PUSH_RECEIVER = APP_PUSH_RECEIVER_PRE + "TJNKYY";
	public final static String APP_PREFERENCES = "PUSH";	
	public final static String APP_PUSH_ENG_NONE = "NONE";
	public final static String APP_PUSH_ENG_BAIDU = "BD";
	public final static String APP_PUSH_ENG_SINA = "SN";
	public final static String APP_PUSH_ENG_XINGE = "XG";
	public final static String APP_PUSH_ENG_SELF = "ME";
	

	public final static String BUNDLE_FROM_NOTIFI_IDX_KEY = "STRING_IDX";
	public final static String BUNDLE_FROM_NOTIFI_PKG_KEY = "STRING_PKG";
	public final static String BUNDLE_FROM_NOTIFI_MID_KEY = "STRING_MID";
	public final static String BUNDLE_FROM_NOTIFI_ENT_KEY = "STRING_ENT";
	public final static String BUNDLE_FROM_NOTIFI_MSG_KEY = "STRING_MSG";
	
	public final static String BUNDLE_FROM_PUSH_REG_KEY = "STRING_REG";
	public final static String BUNDLE_FROM_PUSH_DEL_KEY = "STRING_DEL";
	public final static String BUNDLE_FROM_PUSH_CHECK_KEY = "STRING_CHECK";
	public final static String BUNDLE_FROM_PUSH_UID_KEY = "STRING_UID";
	public final static String BUNDLE_FROM_PUSH_ENG_KEY = "STRING_ENGINE";
	/**
	 * Same key string as BUNDLE_FROM_NOTIFI_MSG_KEY, so both constants read and write the same
	 * bundle entry.
	 */
	public final static String BUNDLE_FROM_PUSH_MSG_KEY = "STRING_MSG";
	public final static String BUNDLE_FROM_PUSH_PAYLOAD_KEY = "STRING_PAYLOAD";
	public final static String BUNDLE_FROM_PUSH_MAKEUP_KEY = "STRING_MAKEUP";
	public final static String BUNDLE_FROM_PUSH_FORE_KEY = "STRING_FORE";
	public final static String BUNDLE_FROM_PUSH_CLEAN_KEY = "STRING_CLEAN";
	/**
	 * Prefix of the storage key that holds an engine's uid, e.g. "PUSH_ENG_UID_BD" for the engine
	 * code "BD".
	 */
	public final static String APP_PUSH_ENG_UID = "PUSH_ENG_UID_";
	/**
	 * Joins message id and target in the value stored under BUNDLE_FROM_PUSH_MSG_KEY, e.g. mid
	 * "42" and target "inbox" give "42:inbox".
	 */
	public final static String APP_PUSH_MSGID_TARGET_SPLITER = ":";
	
	private MagicContext magicContext;
	private MagicSQLite magicSQLite;
	private Context context;
	private Config appConfig;
	private Message dataMessager;
	/**
	 * Engine code to uid; registerEngine fills it from storage, bindEngine updates it,
	 * getEngineUid reads it and getEngineMap copies it.
	 */
	private HashMap<String,String>engineMap;
	
	
	private Handler makeupHandler;
	private Runnable makeupRunnable;
	private HashMap<String, String> httpHeader;
	private HashMap<String, String> httpParam;
	
	/**
	 * Zero means no fetch has happened yet, and the makeup loop then runs makeup at once instead
	 * of waiting.
	 */
	private long lastMakeupTimestamp = 0;
	
	public void updateMakeupTimestamp(){
		lastMakeupTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Stamps the time before any work, so the loop counts the fetch as done while the HTTP thread
	 * is still running; with an empty username nothing is sent.
	 */
	public void makeup(){		
		updateMakeupTimestamp();		
		final String usr = getUsername();
		
		if (!TextUtils.isEmpty(usr)){
			// Clones the shared parameter map so the per-call usr, name and token entries do not
			// end up in httpParam, which other requests reuse.
			final HashMap<String, String> param = (HashMap<String, String>)httpParam.clone();
			param.put("usr", usr);
			param.put("name", usr);
			param.put("token", getToken());
			// The request runs on its own thread and the results leave as broadcasts, so the
			// caller gets nothing back.
			new Thread(
				new Runnable(){
					@Override
					public void run() {
						String serviceUrl = getMakeupUrl();
						String content = MagicUtils.httpPost(serviceUrl, param, httpHeader);
	    				Log.d(APP_LOG_TAG, "[Push:makeup] "+serviceUrl+" : "+content);
	    				if (TextUtils.isEmpty(content)){
	    					Log.d(APP_LOG_TAG, "[Push:makeup] Missed nothing");
	    				} else {
	    					String data = content;
	    					// When the body parses as a business JSON with a non-null "data"
	    					// entry, that entry is parsed as the array; otherwise the raw body is.
	    					HashMap<String, String> json = HelperPush.parseBizJSON(content);
	    					if (json.containsKey("data") && json.get("data")!=null){
	    						data = json.get("data");
	    					}
	    					
	    					if (TextUtils.isEmpty(data)){
	    						Log.d(APP_LOG_TAG, "[Push:makeup] Got empty content, missed nothing");
	    					}else {
			    				try {
									// Each element needs "mid" and "target"; a missing key throws
									// JSONException and ends the loop, so earlier messages are
									// already broadcast and later ones are dropped.
									JSONArray msgs = new JSONArray(data);
									Log.d(APP_LOG_TAG, "[Push:makeup] Got "+msgs.length()+" msg(s)");
									for (int i=0;i<msgs.length();i++){
										JSONObject obj = msgs.getJSONObject(i);
										String msgId = obj.getString("mid");
										String target = obj.getString("target");
										Bundle bundle = new Bundle();
										bundle.putString(BUNDLE_FROM_PUSH_MSG_KEY, msgId+APP_PUSH_MSGID_TARGET_SPLITER+target);
										// The NONE engine marks messages that came from makeup
										// rather than from a push SDK, and the whole JSON object
										// travels as the payload.
										bundle.putString(BUNDLE_FROM_PUSH_ENG_KEY, APP_PUSH_ENG_NONE);
										bundle.putString(BUNDLE_FROM_PUSH_PAYLOAD_KEY, obj.toString());
										notifyService(context, bundle);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Log.d(APP_LOG_TAG, "[Push:makeup] Got exception when parse JSONArray");	
								}
	    					}
	    				} 
					}
		    		
		    	}
		    ).start();
		}	
	}
	
	public String getMakeupUrl(){
		return appConfig.getMainSiteCache() + "rpc/system/message/missed/";
	}
	
	public String getUsername(){
		return "";		
	}
	
	public void setUsername(String username){
	}
	
	public String getToken(){
		return "";
	}
	
	/**
	 * The username counts only when a token exists; with an empty token the result is "".
	 */
	public String getCurrentUser(){
		String result = "";		
		String token = getToken();
		if (!TextUtils.isEmpty(token)){
			result = getUsername();
		}
		return result;
	}

	public String getCurrentNickname(){
		return "";
	}
	
	public void saveMessage(HashMap<String, String> obj){
	}
	
	public boolean isDummyMessage(String mid){
		return false;
	}
	
	/**
	 * Builds pushSite + "message/<mid>/<uid>/"; for an engine with no entry in engineMap the uid
	 * segment is empty. The GET is synchronous, and stamping the time afterwards makes the poll
	 * loop wait a full interval.
	 */
	public String retrievePush(String engine, String mid){
		String pushUID = getEngineUid(engine);
		String pushSite = appConfig.getPushSite();
		String serviceUrl = pushSite + "message/" + mid + "/" + pushUID + "/";
		Log.d(APP_LOG_TAG, "[Push:retrieve] retrieve Url="+serviceUrl);
		
		String content = MagicUtils.httpGet(serviceUrl, httpHeader);
		if (TextUtils.isEmpty(content)){
			Log.d(APP_LOG_TAG, "[Push:retrieve] Got nothing");
		} else {
			Log.d(APP_LOG_TAG, "[Push:retrieve] Got  "+content);
		}	
		updateMakeupTimestamp();	
		return content;
	}	
	
	/**
	 * Nothing is sent when there is no current user; the POST runs on a new thread, so the catch
	 * covers only cloning the map and starting the thread.
	 */
	public void registerPush(final String engine, final String uid){
		String user = getCurrentUser();
		if (!TextUtils.isEmpty(user)){
			try {
				final HashMap<String, String> param = (HashMap<String, String>)httpParam.clone();
				param.put("usr", user);
				param.put("uid", uid);						
				new Thread(){
					public void run(){
						String serviceURL = appConfig.getPushSite() + "user/UID" + uid;
						String bindResult = MagicUtils.httpPost(serviceURL, param, httpHeader);						
						Log.d(APP_LOG_TAG, "[Push:register] Bind result: "+serviceURL + ", "+param+"="+bindResult);						
					}
				}.start();		
			} catch(Exception e){
				Log.d(APP_LOG_TAG, "[Push:register] Bind failed!");							
			}
		}	
	}
	
	public void unregisterPush(final String usr){
		final HashMap<String, String> param = (HashMap<String, String>)httpParam.clone();
		param.put("usr", usr);
		setUsername("");
		appConfig.getPushSite();		
	}
	
	/**
	 * Updates the in-memory map and also stores the uid, so registerEngine can restore it after a
	 * restart.
	 */
	public void bindEngine(String engine, String uid){	
		engineMap.put(engine, uid);
		Log.d(APP_LOG_TAG, "[Push:bind] Bind Engine("+engine+"="+uid+")");
		magicContext.appStorageSet(APP_PUSH_ENG_UID+engine, uid);
	}
	
	/**
	 * did must not be null, or equals is called on null and throws NullPointerException.
	 */
	public boolean isMyself(String did){
		return did.equals(magicContext.getDeviceId());
	}
	
	/**
	 * Returns a shallow copy, so callers cannot add or remove entries in engineMap.
	 */
	public HashMap<String, String> getEngineMap(){
		return (HashMap<String, String>) engineMap.clone();
	}

	/**
	 * Any mode other than a case-insensitive "ON", null included, is stored as "OFF", but the raw
	 * mode, not the normalised one, is broadcast to the service.
	 */
	public static void setForeService(ConfigBase config, Context context, String mode){
		config.setValue("FORESERVICE", (mode != null && mode.toUpperCase().equals("ON"))?"ON":"OFF");
		enfore(context, mode);
	}	
	
	/**
	 * Defaults to "ON" when unset, while the dummy setting defaults to "OFF".
	 */
	public static String getForeService(ConfigBase config){
		String result = "ON";
		result = config.getValue("FORESERVICE", result);
		return result;
	}
	
	/**
	 * The comparison is case-sensitive; setForeService always stores upper-case "ON" or "OFF", so
	 * values it wrote compare as expected.
	 */
	public boolean isForeService(){
		return getForeService(appConfig).equals("ON");
	}
	
	public static void setDummyService(ConfigBase config, String mode){
		config.setValue("DUMMYSERVICE", (mode != null && mode.toUpperCase().equals("ON"))?"ON":"OFF");
	}	
	
	public static String getDummyService(ConfigBase config){
		String result = "OFF";
		result = config.getValue("DUMMYSERVICE", result);
		return result;
	}
	
	public boolean isDummyService(){
		return getDummyService(appConfig).equals("ON");
	}
	
	public String getEngineUid(String engine){
		String result = "";
		if (engineMap.containsKey(engine)){
			result = engineMap.get(engine);
		}
		return result;
	}
	
	/**
	 * Starts each engine whose credentials are configured and seeds engineMap with its stored uid,
	 * which may be empty; Xinge needs both a key and a non-zero id.
	 */
	public void registerEngine(Context context){
		String apiKeyBaidu = appConfig.getPushKey(APP_PUSH_ENG_BAIDU);
		String apiKeySina = appConfig.getPushKey(APP_PUSH_ENG_SINA);
		long apiIdXinge = appConfig.getPushId(APP_PUSH_ENG_XINGE);
		String apiKeyXinge = appConfig.getPushKey(APP_PUSH_ENG_XINGE);
		
		// Stays true unless a started engine already has a stored uid; if no engine is configured
		// it also stays true, and MeMsgRecvService is started instead.
		boolean bindNothing = true;
		Log.d(APP_LOG_TAG, "[Push:engine] To start Engine"); 
		if (apiKeyBaidu!=null){
			String baiduBind = magicContext.appStorageGet(APP_PUSH_ENG_UID+APP_PUSH_ENG_BAIDU, "");
			if (!TextUtils.isEmpty(baiduBind)){
				bindNothing = false;
			}
			engineMap.put(APP_PUSH_ENG_BAIDU, baiduBind); 
			Log.d(APP_LOG_TAG, "[Push:engine] Starting Baidu Push Engine("+baiduBind+")");
			PushSettings.enableDebugMode(context, Config.CONF_PUSHDEBUG_BD);
			// login type 0: authenticate with the API key
			PushManager.startWork(context, 0, apiKeyBaidu);
		}
		if (apiKeySina!=null){
			String sinaBind = magicContext.appStorageGet(APP_PUSH_ENG_UID+APP_PUSH_ENG_SINA,"");
			if (!TextUtils.isEmpty(sinaBind)){
				bindNothing = false;
			}
			engineMap.put(APP_PUSH_ENG_SINA, sinaBind);
			Log.d(APP_LOG_TAG, "[Push:engine] Starting Sina Push Engine");
			com.sina.push.PushManager sinaManager = com.sina.push.PushManager.getInstance(context);
			sinaManager.openChannel(apiKeySina,"100","100");
			sinaManager.refreshConnection();
		}
		if (apiKeyXinge !=null && apiIdXinge != 0){
			String xingeBind = magicContext.appStorageGet(APP_PUSH_ENG_UID+APP_PUSH_ENG_XINGE,"");
			if (!TextUtils.isEmpty(xingeBind)){
				bindNothing = false;
			}
			engineMap.put(APP_PUSH_ENG_XINGE, xingeBind);
			Log.d(APP_LOG_TAG, "[Push:engine] Starting Xinge Push Engine");
			XGPushConfig.enableDebug(context, Config.CONF_PUSHDEBUG_XG);
			XGPushConfig.setAccessId(context, apiIdXinge);
			XGPushConfig.setAccessKey(context, apiKeyXinge);
			XGPushManager.registerPush(context);
		}
		if (bindNothing){
			MeMsgRecvService me = new MeMsgRecvService();
			me.startWork(context);
		}
	}
	
	public Push(Context context){
		this.context = context;
		this.magicContext = new MagicContext(context.getApplicationContext());
		this.magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);
		this.appConfig = Config.getInstance(context);
		this.dataMessager = Message.getInstance(context);
		this.httpHeader = appConfig.makeHttpHeader();
		this.httpParam = appConfig.makeHttpParams();		
		this.engineMap = new HashMap<String, String>();
		
		// A Handler built with no arguments binds to the current thread's Looper, so the
		// constructor must run on a thread that has one, and the loop runs on that thread.
		this.makeupHandler = new Handler();
		this.makeupRunnable = new Runnable() {
	    	public void run() {
	    		Log.d(APP_LOG_TAG, "[Push:runnable] Service makeup...");
	    		// With no network at all the larger of the two intervals is used.
	    		long nextRun = Math.max(Config.RULE_SERVICE_POOLING_INTERVAL_MOBI, Config.RULE_SERVICE_POOLING_INTERVAL_WIFI);
	    		if (magicContext.isNetworkAvailable(MagicContext.CONNECT_ETHERNET|MagicContext.CONNECT_WIFI)){
	    			nextRun = Config.RULE_SERVICE_POOLING_INTERVAL_WIFI;
	    		} else if (magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)){
	    			nextRun = Config.RULE_SERVICE_POOLING_INTERVAL_MOBI;
	    		}
	    		long current = System.currentTimeMillis();
	    		// Example with an interval of 60000 ms and a last fetch 20000 ms ago: the next
	    		// check is posted in 40000 ms and makeup is not called now.
	    		if (lastMakeupTimestamp != 0 && (current - lastMakeupTimestamp < nextRun)){	    			
	    			nextRun -= (current - lastMakeupTimestamp);
		    		Log.d(APP_LOG_TAG, "[Push:runnable] Need rest...");	    			
	    		} else {
	    			makeup();
	    		}		    		
	    		// Reschedules itself, so the loop keeps running until finalize removes the
	    		// callback.
	    		makeupHandler.postDelayed(this, nextRun);
	    	}
	    };
	    // The loop is scheduled only when the startup delay is positive; otherwise the constructor
	    // never starts it.
	    if (Config.RULE_SERVICE_POOLING_STARTUP>0){
			makeupHandler.postDelayed(makeupRunnable, Config.RULE_SERVICE_POOLING_STARTUP);
		}
	}
	
	@Override
	public void finalize(){
		Log.d(APP_LOG_TAG, "[Push:finalize] Finalize Push Instance");
		if (makeupHandler!=null && makeupRunnable != null){
			makeupHandler.removeCallbacks(makeupRunnable);
		}
	}
	
	/**
	 * Sends to prefix + group 2 when the message value matches "MID(.*)-(.*)-(.*)"; the greedy
	 * groups make group 2 the part between the last two dashes, e.g. "MID1-2-ABC-7" gives "ABC".
	 * Values that do not match, such as makeup's "mid:target" without that pattern, go to
	 * APP_PUSH_RECEIVER.
	 */
	public static void notifyService(Context context, Bundle bundle){
		String receiver = APP_PUSH_RECEIVER;
		if (bundle != null && bundle.containsKey(BUNDLE_FROM_PUSH_MSG_KEY)){
			String msgGUID = bundle.getString(Push.BUNDLE_FROM_PUSH_MSG_KEY);
			if (!TextUtils.isEmpty(msgGUID)){
				Pattern tagReg = Pattern.compile("MID(.*)-(.*)-(.*)");
				Matcher tagMat = tagReg.matcher(msgGUID);
				if (tagMat.find()) {
					receiver = APP_PUSH_RECEIVER_PRE+tagMat.group(2);
				}	
			}
		}
		
		Intent intent = new Intent(receiver);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Wraps a single key/value pair, and every static command helper below goes through here.
	 */
	public static void notifyService(Context context, String reqKey, String reqValue){
		Bundle bundle = new Bundle();
		bundle.putString(reqKey, reqValue);
		Push.notifyService(context, bundle);
	}
	
	public static void register(Context context, String engine){		
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_REG_KEY, engine);
	}
	
	public static void unregister(Context context, String engine){
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_DEL_KEY, engine);
	}
	
	public static void makeup(Context context){
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_MAKEUP_KEY, "TRUE");
	}
	
	public static void clear(Context context){
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_CLEAN_KEY, "TRUE");
	}
	
	public static void enfore(Context context, String mode){
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_FORE_KEY, mode);
	}
	
	public static void hello(Context context){
		// Broadcasts a bundle whose only entry has an empty key and value, so it reaches the
		// default receiver without any command key.
		Push.notifyService(context, "", "");
	}
	
	public static void check(Context context){
		Log.v(APP_LOG_TAG, "[Push:check] Push.check");
		// Starts the service first if needed; the check broadcast is sent right away, while init's
		// thread may still be starting the service.
		Push.init(context);		
		Push.notifyService(context, Push.BUNDLE_FROM_PUSH_CHECK_KEY, "TRUE");
	}
	
	/**
	 * The running check happens on the caller's thread, while config.init and startService run on
	 * a new thread.
	 */
	public static void init(final Context context){
		Log.d(APP_LOG_TAG, "[Push:init] do init");
		MagicContext magicContext = new MagicContext(context);
		boolean isRunning = magicContext.isServiceRunning(Push.APP_PUSH_SERVICE);
		if (!isRunning){
			Log.d(APP_LOG_TAG, "[Push:init] To start PushService");			
			new Thread() {
			    @Override
			    public void run() {
			    	Config config = Config.getInstance(context);
			        config.init();
			        
		        	Intent i = new Intent(context, PushService.class);
		            context.startService(i);
			    }
			}.start();
		}	
	}

}
