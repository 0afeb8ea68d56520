/*
 * Schedules repeating wake-up alarms for the push service and turns their broadcasts into channel
 * commands. registerAlarm builds one PendingIntent per alarm type, with an action made from a
 * per-type prefix plus the app ID from preferences, caches it, and arms it with AlarmManager.
 * AlarmReceiver matches the same action strings and passes a Command to the channel manager. The
 * receiver starts with an empty filter and gets actions only through registerAlarmReceiver, so
 * each action must be registered for its broadcasts to arrive. Both maps are guarded by the
 * mPendingIntents monitor.
 */
package com.sina.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.HashMap;

/**
 * 闹铃管理类
 */
public class PushAlarmManager {
	public static final int ALARM_TYPE_CHECK_STATE = 1;
	public static final int ALARM_TYPE_HEARTBEAT = 2;
	public static final int ALARM_TYPE_CHECK_LOGGABLE = 3;
	public static final int ALARM_TYPE_UPLOAD_LOG = 4;
	public static final int ALARM_TYPE_PUSHTASK_ISRUNNING = 5;
	public static final int ALARM_TYPE_HTTPPUSHTASK = 6;

	private static final String CHECK_STATE_ACTION_PREFIX = "com.sina.check.state.action.";
	private static final String LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX = "com.sina.log.event.upload.action.";
	private static final String LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX = "com.sina.log.event.check.action.";
	public static final String KEY_LOG_EVENT = "key.event.type";
	/**
	 * Static, so the count is shared by every instance; each acquireLock must be matched by one
	 * releaseLock.
	 */
	private static volatile int mWakeLockCount = 0;
	private PowerManager.WakeLock mWakeLock;
	private PreferenceUtil mPref = null;
	private AlarmManager mAlarmManager;
	private SinaPushService mPushService;
	private AlarmReceiver mAlarmReceiver;
	/**
	 * One cached PendingIntent per alarm type; its presence is what containAlarm reports.
	 */
	private HashMap<Integer, PendingIntent> mPendingIntents = new HashMap<Integer, PendingIntent>();
	/**
	 * Last interval given per type, read back by getIntervalByType.
	 */
	private HashMap<Integer, Long> alarmTypeIntervals = new HashMap<Integer, Long>();


	/** 上传log闹钟的周期 */
	public static final long UPLOAD_LOG_INTERVAL = 1000 * 60 * 60 * 2;

	/** 检测是否可以输出日志闹钟的周期 */
	public static final long CHECK_LOGGABLE_INTERVAL = 1000 * 60 * 60;
	/**
	 * 1000 * 60 * 10 = 600,000 ms, that is ten minutes.
	 */
	public static final long CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL = 1000 * 60 * 10;

	public PushAlarmManager(SinaPushService service) {
		mPushService = service;
		mPref = PreferenceUtil.getInstance(mPushService);
		mAlarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
	
	
		initAlarmReceiver();
	}

	/**
	 * The wake lock is created lazily and acquired only when not already held, so it is held once
	 * however many callers there are; the counter tracks outstanding holders.
	 */
	void acquireLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mPushService.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushService");
		}
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
		mWakeLockCount++;
	}

	/**
	 * Releases only when the count falls to zero or below; two acquires followed by one release
	 * leave the lock held.
	 */
	void releaseLock() {
		mWakeLockCount--;
		if (mWakeLock != null && mWakeLock.isHeld() && mWakeLockCount <= 0) {
			mWakeLock.release();
		}
	}

	private void initAlarmReceiver() {
		mAlarmReceiver = new AlarmReceiver();
		IntentFilter filter = new IntentFilter();
		// No actions are added to this filter, so nothing is received until registerAlarmReceiver
		// registers one.
		mPushService.registerReceiver(mAlarmReceiver, filter);
	}
	
	public void registerAlarmReceiver(String action){
		LogUtil.verbose("PushAlarmManager.register: action="+action);
		if(!TextUtils.isEmpty(action)){
			IntentFilter filter = new IntentFilter();
			filter.addAction(action);
			mPushService.registerReceiver(mAlarmReceiver, filter);
		}
	}
	
	public void unRegisterAlarmReceiver(){
		if (mAlarmReceiver != null) {
			mPushService.unregisterReceiver(mAlarmReceiver);
		}
	}
	

	/**
	 * An existing PendingIntent for the type is reused, while setRepeating runs on every call, so
	 * calling again re-arms the alarm with the new interval and trigger time. triggerAtTime is on
	 * the elapsed-realtime clock, and the alarm wakes the device.
	 */
	public void registerAlarm(int alarmType, long interval, long triggerAtTime) {
		synchronized (mPendingIntents) {
			alarmTypeIntervals.put(alarmType, interval);
			PendingIntent pi = mPendingIntents.get(alarmType);
			if (pi == null) {
				String action = null;
				Intent intent = null;
				switch (alarmType) {
				case ALARM_TYPE_HEARTBEAT:
					action = "com.sina.heartbeat.action."
							+ mPref.getAppid();
					intent = new Intent(action);
					break;
				case ALARM_TYPE_UPLOAD_LOG:
					action = LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX+ mPref.getAppid();
					intent = new Intent(action);
					intent.putExtra(KEY_LOG_EVENT, ALARM_TYPE_UPLOAD_LOG);
					break;
				case ALARM_TYPE_CHECK_LOGGABLE:
					action = LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX + mPref.getAppid();
					intent = new Intent(action);
					intent.putExtra(KEY_LOG_EVENT, ALARM_TYPE_CHECK_LOGGABLE);
					break;
				case ALARM_TYPE_CHECK_STATE:
					action = CHECK_STATE_ACTION_PREFIX+ mPref.getAppid();
					intent = new Intent(action);
					break;
				case ALARM_TYPE_PUSHTASK_ISRUNNING:
					action = "com.sina.pushtask.isruning.action." + mPref.getAppid();
					intent = new Intent(action);
					break;
				case ALARM_TYPE_HTTPPUSHTASK:
					action = "com.sina.httppushtask.action." + mPref.getAppid();
					intent = new Intent(action);
					break;
				default:
					break;
				}
				// An unknown type gets no alarm, although its interval was already recorded above.
				if (intent == null) {
					return;
				}
				// Request code 0 is shared by all types; the PendingIntents stay distinct because
				// their actions differ.
				pi = PendingIntent.getBroadcast(mPushService, 0, intent, 0);
				mPendingIntents.put(alarmType, pi);
				LogUtil.verbose("regisiter alarm = " + alarmType + ", inteval="
						+ interval + ", triggerAtTime=" + triggerAtTime);
				logAllAlarm();
			}
			mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					triggerAtTime, interval, pi);
		}
	}

	/**
	 * Cancels every scheduled alarm and forgets all types and intervals, so the next registerAlarm
	 * builds fresh PendingIntents.
	 */
	public void cancleAllAlarm() {
		synchronized (mPendingIntents) {
			for (PendingIntent pi : mPendingIntents.values()) {
				mAlarmManager.cancel(pi);
			}
			logAllAlarm();
			mPendingIntents.clear();
			alarmTypeIntervals.clear();
		}
	}

	/**
	 * Cancels one type; an unregistered type only logs a warning.
	 */
	public void cancleAlarm(int alarmType) {
		synchronized (mPendingIntents) {
			if (alarmTypeIntervals.containsKey(alarmType)) {
				alarmTypeIntervals.remove(alarmType);
			}
			PendingIntent pi = mPendingIntents.get(alarmType);
			if (pi != null) {
				mPendingIntents.remove(alarmType);
				mAlarmManager.cancel(pi);
				LogUtil.verbose("cancleAlarm type=" + alarmType);
			} else {
				LogUtil.warning("cancleAlarm[type=" + alarmType
						+ "] not get PendingIntent");
			}
			logAllAlarm();
		}
	}

	/**
	 * Returns 0 for a type that was never registered or has been cancelled.
	 */
	public long getIntervalByType(int alarmType) {
		return ((alarmTypeIntervals != null) && alarmTypeIntervals
				.containsKey(alarmType)) ? alarmTypeIntervals.get(alarmType)
				: 0L;
	}

	/**
	 * With types 2 and 4 cached this logs "Alarm:[all=2;type=2,4,]", in the map's iteration order.
	 */
	private void logAllAlarm() {
		StringBuffer alarmBuffer = new StringBuffer();
		alarmBuffer.append("Alarm:[all=" + mPendingIntents.size() + ";type=");
		Object[] key = mPendingIntents.keySet().toArray(); 
		for(int i = 0; i < mPendingIntents.size(); i++)
		{		
			alarmBuffer.append(key[i] + ",");
		}
		alarmBuffer.append("]");
		LogUtil.verbose(alarmBuffer.toString());
	}

	/**
	 * Matches each incoming action against names rebuilt from the current app ID; heartbeat, log
	 * upload, connection refresh and HTTP push alarms each send a channel-0 command, and the other
	 * two only log.
	 */
	private class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			try {
				String action = intent.getAction();
				if ((CHECK_STATE_ACTION_PREFIX + mPref.getAppid()).equals(action)) {
					// state check alarm needs no further handling here
				}else if (("com.sina.heartbeat.action." + mPref.getAppid()).equals(action)) {
					Command command = new Command();
					command.setChannelCode(0);
					command.setCmdCode(MPSChannel.CMD_TRIGGER_HB);
					mPushService.getChannelManager().onChannelOperation(command);
				}else if ((LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX + mPref.getAppid()).equals(action)) {
						LogUtil.debug("检测Log设置接口");
				} else if ((LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX+ mPref.getAppid()).equals(action)) {
						Command command = new Command();
						command.setChannelCode(0);
						command.setCmdCode(MPSChannel.CMD_RECORD_LOG);
						mPushService.getChannelManager().onChannelOperation(command);
				} else if (("com.sina.pushtask.isruning.action." + mPref.getAppid()).equals(action)) {
					Command command = new Command();
					command.setChannelCode(0);
					command.setCmdCode(MPSChannel.CMD_REFRESH_CONNECTION);
					mPushService.getChannelManager().onChannelOperation(command);
				} else if (("com.sina.httppushtask.action." + mPref.getAppid()).equals(action)) {
					Command command = new Command();
					command.setChannelCode(0);
					command.setCmdCode(MPSChannel.CMD_START_HTTP_PUSH);
					mPushService.getChannelManager().onChannelOperation(command);
				}
			
			LogUtil.debug("AlarmReceiver onReceive , action: " + intent.getAction());	
		}catch (Exception e) {
			LogUtil.error("AlarmReceiver onReceive err:" + e.toString()+ "action: " + intent.getAction());
		}	
		}
	}
	
	/**
	 * True while a PendingIntent is cached for the type, that is, after registerAlarm and before
	 * it is cancelled.
	 */
	public boolean containAlarm(int alarmType) {
		return mPendingIntents != null && mPendingIntents.containsKey(alarmType);
	}
}
