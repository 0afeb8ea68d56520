/*
 * Runs a long-lived background service that listens for one in-app broadcast action and acts on
 * whichever command key the intent extras carry. The commands cover binding and registering push
 * engines, changing the alias, re-registering, removing an account, toggling the foreground
 * notification, clearing notifications, catching up on messages, and handling an incoming message.
 * onCreate builds the EduPush, MagicContext and Notifier helpers that the receiver and broadcast
 * share. onStartCommand then registers the receiver and loads the engines, each only on its first
 * call. Incoming messages are parsed on worker threads, filtered by owner and by duplicate id
 * through isDuplicatedMessage, saved, and then shown as a notification or re-broadcast to a named
 * receiver by broadcast.
 */
package com.evmelin.android.edu.push;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Manifest;
import com.evmelin.android.edu.Notifier;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import net.fennono.android.utils.MagicContext;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	private final String LOG_TAG = Config.APP_LOG_TAG;

	private MagicContext magicContext;
	private EduPush push;
	private Notifier notifier;
	/**
	 * Set by onStartCommand after the first registerEngine call, so later start commands skip
	 * engine loading.
	 */
	private boolean isEngineLoaded = false;

	/**
	 * In-memory set of message ids recorded by isDuplicatedMessage; only the keys are looked up,
	 * and the table is emptied whenever it reaches RULE_MAX_TABLE_SIZE.
	 */
	private Hashtable<String, String> pushUIDTable = new Hashtable<String, String>();

	/**
	 * Refreshes the foreground notification for every intent, then acts on the first matching
	 * extras key in the fixed order below, so an intent carrying several keys is handled only for
	 * the earliest one.
	 */
	public class PushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String owner = push.getCurrentUser();
			Log.d(LOG_TAG,"current name:" + owner + ", fore="+ push.isForeService());

			if(push.isForeService()){
				// An empty label is passed when nobody is signed in; otherwise the nickname is
				// used, with the account name as the fallback.
				if (TextUtils.isEmpty(owner)) {					
					notifier.notifyFore("");
				}
				else {
					final String nick = push.getCurrentNickname();
					notifier.notifyFore(TextUtils.isEmpty(nick) ? owner : nick);
				}
			}

			final Bundle bundle = intent.getExtras();
			final String engine = bundle.getString("STRING_ENGINE");
			if (bundle.containsKey("STRING_UID")) {
				Log.d(LOG_TAG, "[PushReceiver:UID]Bind response receiver");
				
				// The stored uid is the engine name followed by the raw uid, for example XG plus
				// abc gives XGabc.
				final String uid = engine + bundle.getString("STRING_UID");
				// Binding and registering run on their own thread because a receiver registered
				// without a handler runs onReceive on the main thread.
				new Thread() {
					public void run() {
						push.bindEngine(engine, uid);
						push.registerPush(engine, uid);
					}
				}.start();
			}
			else if(bundle.containsKey("STRING_ALIAS")){
				Log.d(LOG_TAG, "[PushReceiver:ALIAS]Change alias");
				
				String alias = bundle.getString("STRING_ALIAS", "");
				push.changeAlias(alias);
			}
			else if (bundle.containsKey("STRING_CHECK")) {
				Log.d(LOG_TAG, "[PushReceiver:CHECK]Check engines receiver");
			}
			else if(bundle.containsKey("STRING_REG")){
				final String registrar = bundle.getString("STRING_REG", "");
				Log.d(LOG_TAG, "[PushReceiver:REG]Re-register receiver for "+registrar);
				
				// Only a non-empty registrar value triggers work; each engine in the map is
				// re-registered on its own thread with the uid it was bound with.
				if(!TextUtils.isEmpty(registrar)){
					//re-register every known engine
					HashMap<String, String> engineMap = push.getEngineMap();
					for(final String engineName : engineMap.keySet()){
						final String uid = engineMap.get(engineName);
						new Thread(){
							@Override
							public void run(){
								push.registerPush(engineName, uid);
							}
						}.start();
					}
				}
			}
			else if (bundle.containsKey("STRING_DEL")) {
				String target = bundle.getString("STRING_DEL");
				// getString returns null when the key maps to null, so such a request does
				// nothing.
				if(target!=null){
					Log.d(LOG_TAG, "[PushReceiver:DEL]Remove account receiver");
					push.unregisterPush(target);
					
					//change fore service notification
					if(push.isForeService()){
						notifier.notifyFore(null);
					}
				}
			}
			else if (bundle.containsKey("STRING_FORE")) {
				// A missing value defaults to ON; any value other than exactly ON turns foreground
				// mode off.
				String status = bundle.getString("STRING_FORE","ON");
				notifier.enfore(status.equals("ON"));
				
				Log.d(LOG_TAG, "[PushReceiver:FORE]change fore status : " + status);
			}
			else if (bundle.containsKey("STRING_CLEAN")) {
				new Thread() {
					public void run() {
						notifier.clear();
					}
				}.start();
			}
			else if (bundle.containsKey("STRING_MAKEUP")) {
				// Catch-up of missed messages is requested only while a user is signed in.
				if (!TextUtils.isEmpty(owner)) {
					new Thread() {
						public void run() {
							push.makeup();
						}
					}.start();
				}
			}
			else if (bundle.containsKey("STRING_MSG")) {
				Log.d(LOG_TAG, "[PushReceiver:MSG]Message receiver");

				final String content = bundle.getString("STRING_MSG");
				// Messages are dropped while no user is signed in; otherwise the content must
				// contain a colon, and the first field is taken as the message id and the second
				// as the target app.
				if(TextUtils.isEmpty(owner)){
					Log.d(LOG_TAG, "[PushReceiver:MSG]Current user not logged in, IGNORE!");
				}
				else if(content.indexOf(":") != -1){
					//<STAMP:APP>{PAYLOAD}
					String[] parts = content.split(":", -1);
					final String msgid = parts[0];
					int idx = 0;
					try{
						// The index comes from the last eight characters of the id but never from
						// its first four: ABCD1234567890 (length 14) starts at 6 and gives
						// 34567890, while ABCD123 gives 123; any parse failure leaves 0.
						idx = Integer.parseInt(msgid.substring(Math.max(4, msgid.length()-8)), 10);
					}
					catch(Exception e){}

					boolean isAppToOwn = true;
					final String toApp = parts[1];
					// A target of * accepts any app; otherwise the named package must be installed
					// on the device for the message to be processed.
					if(!toApp.equals("*")){
						if(!magicContext.isAppInstalled(toApp)){
							Log.d(LOG_TAG, "[PushReceiver:MSG]Not found toApp");
							isAppToOwn = false;
						}
					}
					
					if(isAppToOwn) {
						final int msgIdx = idx;
						new Thread(){
							public void run(){
								String payload = "";
								// The payload is taken from the extras when present and non-empty;
								// otherwise it is fetched from the engine by message id on this
								// worker thread.
								if (bundle.containsKey("STRING_PAYLOAD")){//payload is included in bundle
									payload = bundle.getString("STRING_PAYLOAD");
								}

								if(TextUtils.isEmpty(payload)){
									//payload is NOT included in bundle
									payload = push.retrievePush(engine, msgid);									
								}
								
								boolean toNotify = false;
								HashMap<String, String> content = new HashMap<String, String>();								
								if(TextUtils.isEmpty(payload)){
									Log.d(LOG_TAG, "[PushReceiver:MSG]content is empty");
								}
								else {
									try {
										JSONObject json = new JSONObject(payload);
										
										content.put("owner", owner);
										content.put("msgid", msgid);

										//default value
										content.put("target", "");
										content.put("title", "");
										content.put("body", "");
										content.put("receiver", "");
										content.put("launcher", "");
										content.put("sender", "");
										content.put("ctd", "");
										content.put("operation", "");
										
										Iterator<String> keys = content.keySet().iterator();
										while(keys.hasNext()){
											String k = keys.next();
											if(!json.isNull(k)){
												String v = json.getString(k);									
												content.put(k, v);
											}
										}
											
										// A usr field that differs from the signed-in account,
										// ignoring case, ends the thread before anything is saved
										// or shown.
										if (json.has("usr")) {
											String usr = json.getString("usr");
											if (!usr.equalsIgnoreCase(owner)) {
												Log.d(LOG_TAG, "[PushReceiver:MSG]message is NOT to me");
												return;
											}
										}
										
										// Only payloads with both body and title are stored. The
										// id is recorded during the check, so a new message is
										// saved and notifies unless it is silent, while a repeated
										// message is saved again only if it is silent and never
										// notifies.
										if (json.has("body") && json.has("title")) {
											boolean isDuplicated = isDuplicatedMessage(msgid, true);
											boolean isSilent = push.isSilentMessage(content);
											if (!isDuplicated) {
												toNotify = !isSilent;
												push.saveMessage(content);
											}
											else if (isSilent) {
												push.saveMessage(content);
											}
										}
									}
									catch (JSONException e) {
										Log.d(LOG_TAG, "[PushReceiver:MSG]parse message to json failed");
										e.printStackTrace();
									}
								}
								
								if(toNotify){//to notify										
									// A message from the signed-in user has its target cleared,
									// which sends it to the no-target branch and suppresses both
									// outputs.
									String from = content.get("sender");
									if(!TextUtils.isEmpty(from)&&push.isMyself(from)){
										Log.d(LOG_TAG, "sender is myself");
										content.put("target", "");
									}
									
									// With a target set, a non-empty receiver gets an app
									// broadcast, and a launcher of the form pkg:entry produces a
									// notification; a launcher without exactly one colon is
									// skipped.
									if(!content.get("target").equals("")){
										if(!content.get("receiver").equals("")){
											broadcast(content.get("receiver"), msgIdx, msgid, content.get("body"), content.get("target"), content.get("launcher"));
										}
										if(!content.get("launcher").equals("")){
											String[] target = content.get("launcher").split(":");
											if(target.length == 2){
												broadcast(null, msgIdx, msgid, content.get("body"), target[0], target[1]);
											}
										}
									}
									else{
										Log.d(LOG_TAG, "[PushReceiver:MSG]not found target, dummy message");
									}
								}							
							}
						}.start();
					}else{
						Log.d(LOG_TAG, "[PushReceiver:MSG]the message is passed by");
					}
				}
				else{
					Log.d(LOG_TAG, "[PushReceiver:MSG]Illegal message format! " + content);
				}
			}
		}
	}

	/**
	 * Checks the in-memory table first and then the stored messages through EduPush; with record
	 * set, a new id is added after the table is emptied if it holds 256 entries. The static lock
	 * serialises worker threads, so two threads with the same new id cannot both see it as unique.
	 */
	private boolean isDuplicatedMessage(String uid, boolean record) {
		synchronized (saveMsgLock) {
			boolean isDuplicate = false;
			if (pushUIDTable.containsKey(uid)) {
				isDuplicate = true;
				Log.v(LOG_TAG, "Duplicated message id in mem!");
			} 
			else if(push.existMessage(uid)) {//message id non-unique
				isDuplicate = true;
				Log.v(LOG_TAG, "Duplicated message id in db!");
			} 
			else {//message id unique
				if (record) {
					Log.v(LOG_TAG, "Unique message id:" + uid);
					if(pushUIDTable.size() >= RULE_MAX_TABLE_SIZE) pushUIDTable.clear();
					pushUIDTable.put(uid, "");
				}
			}

			return isDuplicate;
		}
	}

	/**
	 * With a null receiver, shows a notification unless the checked app activity is on top, muting
	 * sound and vibration for a dummy service or a dummy message; otherwise sends the message
	 * fields in an intent for the receiver action, limited to holders of the app's receiver
	 * permission.
	 */
	private void broadcast(String receiver, int idx, String id, String msg, String pkgName, String pkgMain){
		if (receiver == null) {//notification
			if (magicContext.isActivityTop("com.evmelin.android.edu." + "TJNKYY".toLowerCase())) {
				Log.d(LOG_TAG, "Main Activity is running, silence please.");
				return;
			}

			boolean toSound = true;
			boolean toVibrate = true;
			if (push.isDummyService()) {
				toSound = false;
				toVibrate = false;
			} else {
				boolean dummy = push.isDummyMessage(msg);
				if (dummy) {
					toSound = false;
					toVibrate = false;
				}
			}
			
			notifier.notifyMessage(idx, id, msg, pkgName, pkgMain, toSound, toVibrate, true);
		} 
		else {// broadcast
			Intent intent = new Intent(receiver);
			Bundle bundle = new Bundle();
			bundle.putString("STRING_MSG", msg);
			bundle.putString("STRING_PKG", pkgName);
			bundle.putString("STRING_ENT", pkgMain);
			bundle.putString("STRING_MID", id);
			intent.putExtras(bundle);
			
			Log.d(LOG_TAG, "To broadcast "+receiver);
			getApplicationContext().sendBroadcast(intent, Manifest.permission.RECEIVER);
		}
	}

	/**
	 * Runs for each start request: the foreground notification is refreshed with an empty label
	 * every time, and START_STICKY asks the system to recreate the service after it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(pushReceiver == null){
			pushReceiver = new PushReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJNKYY");
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			
			Log.d(LOG_TAG, "Push Receiver is registered");
			// From API 33, a runtime receiver must declare its export status, so it is registered
			// as not exported; older releases instead require senders to hold the receiver
			// permission.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(pushReceiver, filter, Manifest.permission.RECEIVER, null);
			}
		}
		
		if(push.isForeService()){
			notifier.notifyFore("");
		}
		
		if(!isEngineLoaded){
			push.registerEngine(getApplicationContext());
			isEngineLoaded = true;//被killed之后会重新初始化本对象
		}

		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so clients cannot bind; the service is driven by start commands and
		// broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		Context context = getApplicationContext();
		push = new EduPush(context);
		magicContext = new MagicContext(context);
		magicContext.appStorage("PUSH", Context.MODE_MULTI_PROCESS);
		notifier = new Notifier(context, this);
		
		super.onCreate();
	}

	private PushReceiver pushReceiver;
	private static final Object saveMsgLock = new Object();
	/**
	 * Entry cap for pushUIDTable; reaching it empties the whole table rather than evicting single
	 * ids.
	 */
	private static final int RULE_MAX_TABLE_SIZE = 256;

	@Override
	public void onDestroy() {
		// onStartCommand must have run first, since unregistering a receiver that was never
		// registered throws.
		notifier.clearUp();
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}
	
}
