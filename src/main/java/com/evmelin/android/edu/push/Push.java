/*
 * Runs the app's push delivery. It starts vendor push engines or a fallback receiver, keeps each
 * engine's device id, and on a timer pulls missed messages from the main site over HTTP. Pulled
 * messages are wrapped in Bundles and broadcast through notifyService, which picks the receiver
 * action from the alias found in the message id. Static helpers broadcast command bundles such as
 * register, clean, check and foreground to the same target, and init starts PushService when it is
 * not among the running services. The alias sits in a static field shared by every instance, and
 * getToken and getUsername return empty strings here, so makeup and registerPush send no request
 * unless a subclass returns real values.
 */
package com.evmelin.android.edu.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.ConfigBase;
import com.evmelin.android.edu.HelperPush;
import com.evmelin.android.edu.data.Message;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Push {

	public static final String APP_PREFERENCES = "PUSH";
	public static final String APP_LOG_TAG = Config.APP_LOG_TAG;
	
	public static final String APP_PUSH_RECEIVER_PRE = "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.";
	/**
	 * Shared across all instances and processes' static callers; written by the constructor,
	 * changeAlias, setPushTag and the first getAlias call, and read by cloneHttpParam and
	 * notifyService.
	 */
	public static String APP_PUSH_RECEIVER_ALIAS = "";
	/**
	 * Default broadcast action; notifyService restricts it to this package.
	 */
	public static final String APP_PUSH_RECEIVER = APP_PUSH_RECEIVER_PRE+"TJNKYY";
	public static final String APP_PUSH_SERVICE = "com.evmelin.android.edu.push.PushService";
	
	public static final String APP_PUSH_MSGID_TARGET_SPLITER = ":";
	public static final String APP_PUSH_ENG_BAIDU = "BD";		// 百度引擎
	public static final String APP_PUSH_ENG_XINGE = "XG";		// 腾讯信鸽
	public static final String APP_PUSH_ENG_XIAOMI = "MI";		// 小米推送
	public static final String APP_PUSH_ENG_JIGUANG = "JG";		// 极光推送
	public static final String APP_PUSH_ENG_BAIDU30 = "BE";		// 百度3.0推送
	public static final String APP_PUSH_ENG_SELF = "ME";		// 自已的实现方案
	public static final String APP_PUSH_ENG_NONE = "NONE";
	/**
	 * Prefix of the storage key that holds an engine's uid, e.g. "PUSH_ENG_UID_BE" for Baidu 3.0.
	 */
	public static final String APP_PUSH_ENG_UID = "PUSH_ENG_UID_";
	
	public static final String BUNDLE_FROM_PUSH_REG_KEY = "STRING_REG";		// 注册PUSH
	public static final String BUNDLE_FROM_PUSH_DEL_KEY = "STRING_DEL";		// 注销PUSH
	public static final String BUNDLE_FROM_PUSH_MAKEUP_KEY = "STRING_MAKEUP";		// 补回PUSH
	public static final String BUNDLE_FROM_PUSH_CLEAN_KEY = "STRING_CLEAN";		// 清空PUSH
	public static final String BUNDLE_FROM_PUSH_CHECK_KEY = "STRING_CHECK";		// 检验服务
	public static final String BUNDLE_FROM_PUSH_FORE_KEY = "STRING_FORE";		// 前台服务
	public static final String BUNDLE_FROM_PUSH_ALIAS_KEY = "STRING_ALIAS";		// 别名
	public static final String BUNDLE_FROM_PUSH_MSG_KEY = "STRING_MSG";			// 消息
	public static final String BUNDLE_FROM_PUSH_ENG_KEY = "STRING_ENGINE";		// 引擎
	public static final String BUNDLE_FROM_PUSH_PAYLOAD_KEY = "STRING_PAYLOAD";
	public static final String BUNDLE_FROM_NOTIFI_IDX_KEY = "STRING_IDX";
	/**
	 * Same string as BUNDLE_FROM_PUSH_MSG_KEY, so both names read and write one Bundle entry.
	 */
	public static final String BUNDLE_FROM_NOTIFI_MSG_KEY = "STRING_MSG";
	public static final String BUNDLE_FROM_NOTIFI_MID_KEY = "STRING_MID";
	public static final String BUNDLE_FROM_NOTIFI_ENT_KEY = "STRING_ENT";
	public static final String BUNDLE_FROM_NOTIFI_PKG_KEY = "STRING_PKG";
	public static final String BUNDLE_FROM_PUSH_UID_KEY = "STRING_UID";
	
	private Context context;
	protected Config appConfig;
	private HashMap<String, String> httpHeader;
	private HashMap<String, String> httpParam;
	/**
	 * Engine code to device uid, filled by bindEngine and registerEngine; getEngineUid returns ""
	 * for an engine not present.
	 */
	private HashMap<String,String> engineMap;
	private MagicSQLite magicSQLite;
	private MagicContext magicContext;
	private Message dataMessager;
	
	/**
	 * Zero means no pull has happened yet, so the first timer tick pulls at once.
	 */
	private long lastMakeupTimestamp = 0L;
	/**
	 * Lets getAlias read config only once per process; the constructor sets the alias without
	 * setting this flag.
	 */
	public static boolean isAliasLoaded;
	private boolean isInited = false;
	
	public Push(Context ctx){
		context = ctx;
		magicContext = new MagicContext(context.getApplicationContext());
		// Multi-process mode so the stored engine uids can be read from the service process as
		// well.
		magicContext.appStorage(APP_PREFERENCES, Context.MODE_MULTI_PROCESS);

		appConfig = Config.getInstance(context);
		dataMessager = Message.getInstance(context);
		
		httpHeader = appConfig.makeHttpHeader();
		httpParam = appConfig.makeHttpParams();
		engineMap = new HashMap<String,String>();
		APP_PUSH_RECEIVER_ALIAS = appConfig.getValue("CONF_SETTINGS_PUSHTAG", "");
		
		makeupHandler = new Handler();
		
		// Timer loop: picks the interval by network type and pulls only when that interval has
		// passed since the last pull. If the interval is 60 s and the last pull was 20 s ago, it
		// skips the pull and waits the remaining 40 s.
		makeupRunnable = new Runnable(){
			@Override
			public void run() {
				Log.d(APP_LOG_TAG,"[Push:runnable] Service makeup...");
				// With no network, the longer of the two intervals is used.
				long intervalTime = Math.max(Config.RULE_SERVICE_POOLING_INTERVAL_MOBI,Config.RULE_SERVICE_POOLING_INTERVAL_WIFI);
				
				if(magicContext.isNetworkAvailable(MagicContext.CONNECT_ETHERNET | MagicContext.CONNECT_WIFI)){
					intervalTime = Config.RULE_SERVICE_POOLING_INTERVAL_WIFI;
				}else if (magicContext.isNetworkAvailable(MagicContext.CONNECT_MOBI)){
					intervalTime = Config.RULE_SERVICE_POOLING_INTERVAL_MOBI;
				}
				long currTimestamp = System.currentTimeMillis();
				// retrievePush also updates the timestamp, so a recent retrieval postpones the
				// next pull.
				if(lastMakeupTimestamp==0 || currTimestamp-lastMakeupTimestamp>=intervalTime){
					makeup();
				}else{
					intervalTime = intervalTime - (currTimestamp - lastMakeupTimestamp);
					Log.d(APP_LOG_TAG,"[Push:runnable] Need rest...");
				}
				
				// Always reposts itself, so the loop only stops when finalize removes the
				// callback.
				makeupHandler.postDelayed(this, intervalTime);
			}
		};
		// A startup delay of zero or less never posts the runnable, so no periodic pull happens.
		if(Config.RULE_SERVICE_POOLING_STARTUP>0){
			makeupHandler.postDelayed(makeupRunnable, Config.RULE_SERVICE_POOLING_STARTUP);
		}
	}

	public void updateMakeupTimestamp(){
		lastMakeupTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * Works on a copy so per-request keys like usr and token never leak into the shared httpParam;
	 * "tag" is replaced by the alias only when the alias is non-empty.
	 */
	public HashMap<String, String> cloneHttpParam(){
		HashMap<String, String> newMap = (HashMap<String, String>)httpParam.clone();
		Log.d(APP_LOG_TAG,"[Push:cloneHttpParam] "+newMap.get("tag")+" becomes "+APP_PUSH_RECEIVER_ALIAS);
		if (!TextUtils.isEmpty(APP_PUSH_RECEIVER_ALIAS)){
			newMap.put("tag", APP_PUSH_RECEIVER_ALIAS);
		}
		return newMap;
	}
	
	public void makeup(){
		// Set before the user check, so even a call with no user delays the next timed pull by a
		// full interval.
		updateMakeupTimestamp();	// 设置最后一次的时间戳
		final String uname = getUsername();
		if (!TextUtils.isEmpty(uname)){
			final HashMap<String, String> param = cloneHttpParam();
			param.put("usr",uname);
			param.put("name", uname);
			param.put("token", getToken());
			new Thread(new Runnable() {
				@Override
				public void run() {
					String pullUrl = getMakeupUrl();
					String result = MagicUtils.httpPost(pullUrl, param, httpHeader);

					Log.d(APP_LOG_TAG,"[Push:makeup] "+pullUrl+" : "+result);
					if (TextUtils.isEmpty(result)){
						Log.d(APP_LOG_TAG,"[Push:makeup] Missed nothing");
					}else{
						// The response may be a wrapper; when it has a non-null "data" entry that
						// value is parsed as the array, otherwise the raw response is.
						HashMap<String, String> jMap = HelperPush.parseBizJSON(result);
						if(jMap.containsKey("data") && jMap.get("data")!=null){
							result = jMap.get("data");
						}
						if (TextUtils.isEmpty(result)){
							Log.d(APP_LOG_TAG,"[Push:makeup] Got empty content, missed nothing");
						}else{
							try {
								JSONArray array = new JSONArray(result);
								Log.d(APP_LOG_TAG,"[Push:makeup] Got "+array.length()+" msg(s)");
								// Walks from the last element to the first, so messages are
								// broadcast in reverse array order.
								for (int i = array.length()-1; i>=0; i--){
									final JSONObject obj = array.getJSONObject(i);
									String mid = obj.getString("mid");
									String target = obj.getString("target");
									Bundle message = new Bundle();
									// The message value is "mid:target", and the engine is set to
									// NONE for pulled messages.
									message.putString(BUNDLE_FROM_PUSH_MSG_KEY,mid+APP_PUSH_MSGID_TARGET_SPLITER+target);
									message.putString(BUNDLE_FROM_PUSH_ENG_KEY,APP_PUSH_ENG_NONE);
									message.putString(BUNDLE_FROM_PUSH_PAYLOAD_KEY,obj.toString());
									notifyService(context, message);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								Log.d(APP_LOG_TAG,"[Push:makeup] Got exception when parse JSONArray");
							}
						}
					}
				}
			}).start();
		}
	}

	public String getMakeupUrl(){
		return appConfig.getMainSiteCache()+"rpc/system/message/missed/";
	}
	
	/**
	 * A user counts as logged in only when a token exists; otherwise "" is returned even if a
	 * username is set.
	 */
	public String getCurrentUser(){
		if (TextUtils.isEmpty(getToken())){
			return "";
		}else{
			return getUsername();
		}
	}
	
	/**
	 * Runs the HTTP call on the caller's thread. An engine that was never bound gives an empty
	 * uid, producing a URL ending in "message/<id>//".
	 */
	public String retrievePush(final String engine, final String messageId){
		String uid = getEngineUid(engine);
		
		String retrievePushUrl = appConfig.getPushSite()+"message/"+messageId+"/"+uid+"/";
		
		Log.d(APP_LOG_TAG, "[Push:retrieve] retrieve Url="+retrievePushUrl);
		String result = MagicUtils.httpGet(retrievePushUrl, httpHeader);
		
		if(TextUtils.isEmpty(result)){
			Log.d(APP_LOG_TAG, "[Push:retrieve] Got nothing");
		}else{
			Log.d(APP_LOG_TAG, "[Push:retrieve] Got  "+result);
		}
		updateMakeupTimestamp();	// 设置最后一次的时间戳
		return result;
	}
	
	/**
	 * Does nothing when no user is logged in. The request runs on its own thread, so the catch
	 * only sees errors raised while building the parameters, not HTTP failures.
	 */
	public void registerPush(final String engine, final String uid){
		String uname = getCurrentUser();
		if(TextUtils.isEmpty(uname)){
			//未登录
		}else{
			try {
				final HashMap<String, String> param = cloneHttpParam();
				param.put("usr", uname);
				param.put("uid", uid);
				
				new Thread(){
					public void run(){
						String registerPushUrl = appConfig.getPushSite()+"user/UID"+uid;
						String result = MagicUtils.httpPost(registerPushUrl, param, httpHeader);
						Log.d(APP_LOG_TAG, "[Push:register] Bind result: "+registerPushUrl+", "+param+"="+result);
					}
				}.start();
			}catch (Exception e){
				Log.d(APP_LOG_TAG, "[Push:register] Bind failed!");
			}
		}
	}
	
	public void unregisterPush(String uname){
		final HashMap<String, String> param = cloneHttpParam();
		param.put("usr",uname);
		setUsername("");

		appConfig.getPushSite();
	}
	
	/**
	 * Kept both in memory and in storage, so registerEngine can restore the uid in a later run.
	 */
	public void bindEngine(String engine, String uid){
		engineMap.put(engine, uid);
		Log.d(APP_LOG_TAG, "[Push:bind] Bind Engine("+engine+"="+uid+")");
		magicContext.appStorageSet(APP_PUSH_ENG_UID+engine, uid);
	}

	/**
	 * did must be non-null, or equals throws.
	 */
	public boolean isMyself(String did){
		if(did.equals(magicContext.getDeviceId())){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns a shallow copy so callers cannot change the live map.
	 */
	public HashMap<String,String> getEngineMap(){
		return (HashMap<String, String>) engineMap.clone();
	}
	
	/**
	 * Unlike setPushTag, this only stores the alias and sends no broadcast to the service.
	 */
	public void changeAlias(String tag){
		APP_PUSH_RECEIVER_ALIAS = tag;
		appConfig.setValue("CONF_SETTINGS_PUSHTAG", tag);
	}
	public static void setForeService(ConfigBase config, Context context, String toValue){
		// Any value other than a case-insensitive "ON" is stored as "OFF", but enfore still
		// receives the raw toValue.
		config.setValue("FORESERVICE", (toValue==null || !toValue.toUpperCase().equals("ON"))?"OFF":"ON");
		enfore(context, toValue);
	}
	public static String getForeService(ConfigBase config){
		// Defaults to "ON" when unset, while the dummy service defaults to "OFF".
		return config.getValue("FORESERVICE", "ON");
	}
	public boolean isForeService(){
		return getForeService(appConfig).equals("ON");
	}
	public static void setDummyService(ConfigBase config, String toValue){
		config.setValue("DUMMYSERVICE", (toValue==null || !toValue.toUpperCase().equals("ON"))?"OFF":"ON");
	}
	public static String getDummyService(ConfigBase config){
		return config.getValue("DUMMYSERVICE", "OFF");
	}
	
	public static String getAlias(Context context){
		if(!isAliasLoaded){
			isAliasLoaded = true;
			ConfigBase config = new ConfigBase(context);
			APP_PUSH_RECEIVER_ALIAS = config.getValue("CONF_SETTINGS_PUSHTAG", "");
		}
		return APP_PUSH_RECEIVER_ALIAS;
	}
	
	public static void setPushTag(ConfigBase config, String tag){
		APP_PUSH_RECEIVER_ALIAS = tag;
		config.setValue("CONF_SETTINGS_PUSHTAG", tag);
		// Broadcasts the new alias so the running service picks it up.
		notifyService(config.getContext(), BUNDLE_FROM_PUSH_ALIAS_KEY, tag);
	}
	
	public boolean isDummyService(){
		return getDummyService(appConfig).equals("ON");
	}
	
	public String getEngineUid(String engine){
		String uid = "";
		if(engineMap.containsKey(engine)){
			uid = engineMap.get(engine);
		}
		return uid;
	}

	public String getCurrentNickname(){return "";}
	public String getToken(){return "";}
	public String getUsername(){return "";}
	public void setUsername(String username){
	
	}
	public boolean isDummyMessage(String filterTxt){return false;}
	public boolean isSilentMessage(HashMap<String, String> bundle){return false;}
	public void saveMessage(HashMap<String, String> bundle){}
	
	private Handler makeupHandler;
	private Runnable makeupRunnable;
	
	/**
	 * Baidu 3.0 starts only when its key is configured, JiGuang only when its key constant is
	 * non-empty, and the fallback receiver starts when there is no Baidu 3.0 key or no stored
	 * Baidu 3.0 uid.
	 */
	public void registerEngine(Context context){
		String pushKey = appConfig.getPushKey(APP_PUSH_ENG_BAIDU);
		String pushKey30 = appConfig.getPushKey(APP_PUSH_ENG_BAIDU30);
		
		String miID = appConfig.getPushKey("MI_ID");
		String miKey = appConfig.getPushKey("MI_KEY");
		
		String regID = "";

		// 启动百度推送
		Log.d(APP_LOG_TAG, "[Push:engine] To start Engine");
		boolean doMePush = true;
		if (!TextUtils.isEmpty(pushKey30)){
			// A stored uid from an earlier Baidu bind means the fallback receiver is skipped.
			doMePush = TextUtils.isEmpty(magicContext.appStorageGet(APP_PUSH_ENG_UID+APP_PUSH_ENG_BAIDU30, ""));
			regID = magicContext.appStorageGet(APP_PUSH_ENG_UID+APP_PUSH_ENG_BAIDU30, "");
			// Seeds the map with the stored uid, which may be "" before the first bind.
			engineMap.put(APP_PUSH_ENG_BAIDU30, regID);

			// 注册百度推送
			Log.d(APP_LOG_TAG, "[Push:engine] Starting Baidu Push Engine("+regID+") isEnabeld:"+PushManager.isPushEnabled(context));
		    Log.d(APP_LOG_TAG, "[Push:engine] Enabling Xiaomi Push Proxy("+miID+", "+miKey+")");
		    PushSettings.enableDebugMode(Config.CONF_PUSHDEBUG_BE);
		    PushManager.startWork(context, 0, pushKey30);
		}
		if (!TextUtils.isEmpty(Config.CONF_PUSHKEY_JG)){
			Log.d(APP_LOG_TAG, "[Push:engine] Starting JiGuang Push Engine "+JPushInterface.getRegistrationID(context));
			
			JiGuangMsgRecvReceiver.register(context, JPushInterface.getRegistrationID(context));
			JPushInterface.setDebugMode(Config.CONF_PUSHDEBUG_JG);
			JPushInterface.init(context);
		}
		
		if (doMePush){
			// 注册自定义推送
			MeMsgRecvService meMsgRecv = new MeMsgRecvService();
			meMsgRecv.startWork(context);
		}
	}
	
	/**
	 * Removes the pending timer callback when the instance is collected.
	 */
	@Override
    public void finalize() {
		Log.d(Config.APP_LOG_TAG,"[Push:finalize] Finalize Push Instance");
        if (makeupHandler != null && makeupRunnable != null) {
            makeupHandler.removeCallbacks(makeupRunnable);
        }
    }

	/**
	 * Chooses the target action: if the message id matches "MID<a>-<b>-<c>" and the middle part
	 * differs from the current alias, the action becomes the prefix plus that part. The groups are
	 * greedy, so "MID1-2-3-4" gives "3" as the middle part and targets
	 * "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.3".
	 */
	public static void notifyService(Context context, Bundle bundle){
		String targetAction = APP_PUSH_RECEIVER;
		String tmpAlias = getAlias(context);
		if(bundle!=null && bundle.containsKey(BUNDLE_FROM_PUSH_MSG_KEY)){
			String msgGroup = bundle.getString(BUNDLE_FROM_PUSH_MSG_KEY);
			
			if(!TextUtils.isEmpty(msgGroup)){
				Pattern p = Pattern.compile("MID(.*)-(.*)-(.*)");
				Matcher m = p.matcher(msgGroup);
				if(m.find() && !tmpAlias.equals(m.group(2))){
					targetAction = APP_PUSH_RECEIVER_PRE + m.group(2);
				}
			}
		}
		Intent intent = new Intent(targetAction);
		// Only the default action is limited to this package; alias actions go out as implicit
		// broadcasts.
		if (targetAction.equals(APP_PUSH_RECEIVER))
			intent.setPackage(context.getPackageName());
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}
	
	public static void notifyService(Context context, String propKey, String propValue){
		Bundle msg = new Bundle();
		msg.putString(propKey, propValue);
		notifyService(context, msg);
	}
	
	public static void register(Context context, String nickname){
		notifyService(context, BUNDLE_FROM_PUSH_REG_KEY, nickname);
	}
	public static void unregister(Context context, String nickname){
		notifyService(context, BUNDLE_FROM_PUSH_DEL_KEY, nickname);
	}
	
	public static void makeup(Context context){
		notifyService(context, BUNDLE_FROM_PUSH_MAKEUP_KEY, "TRUE");
	}
	
	public static void clear(Context context){
		notifyService(context, BUNDLE_FROM_PUSH_CLEAN_KEY, "TRUE");
	}
	
	public static void enfore(Context context, String isEnfore){
		notifyService(context, BUNDLE_FROM_PUSH_FORE_KEY, isEnfore);
	}
	
	public static void hello(Context context){
		// The bundle holds only an empty key, so it always goes to the default action.
		notifyService(context, "", "");
	}
	
	public static void check(Context context){
		Log.v(APP_LOG_TAG, "[Push:check] Push.check");
		// Makes sure the service is started before the check command is sent.
		Push.init(context);	// 先检查服务是否启动
		notifyService(context, "STRING_CHECK", "TRUE");
	}

	/**
	 * Looks for PushService from this package among running services and, if it is absent,
	 * initialises Config and starts the service on a new thread, keeping that work off the
	 * caller's thread.
	 */
	public static void init(final Context ctx){
		Log.d(APP_LOG_TAG, "[Push:init] do init");
		MagicContext mc = new MagicContext(ctx);
		String intentPkgName = mc.getPackageName();
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
        boolean isAppRunning = false;
       
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
        	ComponentName clsPkgName = serviceInfo.service;
        	
        	if(intentPkgName.equals(clsPkgName.getPackageName()) && APP_PUSH_SERVICE.equals(clsPkgName.getClassName())) {
                isAppRunning = true;
                break;
            }
        }
        if (isAppRunning){
        	Log.d(APP_LOG_TAG, "[Push:init] PushService is running");
        }else{
			Log.d(APP_LOG_TAG, "[Push:init] To start PushService");
        	new Thread(){
				public void run() {
					// Config is initialised before the service starts so it is ready when the
					// service reads it.
					Config.getInstance(ctx).init();
					Intent it = new Intent(ctx,PushService.class);
					ctx.startService(it);
				}
			}.start();
        }
	}
	
}
