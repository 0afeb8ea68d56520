/*
 * Runs the socket push channel inside SinaPushService and turns Commands into work for a
 * PushTaskManager. init registers a click receiver, three alarm actions suffixed with the app id,
 * a periodic task-alive check and a screen-on receiver, then starts socket push. close undoes
 * these steps and stops the manager. operate drops commands for other channel codes and dispatches
 * on the command code. The anchor field, and the socket task's data-state anchor, time spans that
 * are written to PushLogMgr when they fall inside configured bounds.
 */
package com.sina.push.mps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.sina.push.ScreenMonitorReceiver;
import com.sina.push.channel.Channel;
import com.sina.push.channel.ChannelManager;
import com.sina.push.connection.HttpPushTask;
import com.sina.push.connection.PushTaskManager;
import com.sina.push.datacenter.Configration;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.model.Command;
import com.sina.push.net.NetworkState;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

public class MPSChannel implements Channel {
			
	/**
	 * Each action and extra key below is completed by appending the app id, which scopes it to one
	 * app.
	 */
	public static final String HEART_BEAT_ACTION_PREFIX = "com.sina.heartbeat.action.";
	public static final String HTTPPUSHTASK_ACTION_PREFIX = "com.sina.httppushtask.action.";
	public static final String PUSHTASK_ISRUNING_ACTION_PREFIX = "com.sina.pushtask.isruning.action.";	
	public static final String NOTIFICATION_CLICK_ACTION_PREFIX = "com.sina.notification.click.action.";
	public static final String KEY_NOTIFICATION_CLICK_PACKET = "key.notification.click.packet";
	public static final String KEY_NOTIFICATION_FROM_SINA_MPS_PREFIX = "key.notification.from.sina.mps.";
	public static final String KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX = "key.notification.data.from.sina.mps.";
	
	public static final long LOCAL_HEARTBEAT_INTERVAL = 5 * 60 * 1000L; // 本地HB间隔	

	/**
	 * Command codes handled by operate. ChannelManager supplies two more, for gdid and upload.
	 */
	public static final int CMD_STOP = 1;
	public static final int CMD_INIT = 101;
	public static final int CMD_TRIGGER_HB = 103;
	public static final int CMD_START_HTTP_PUSH = 104;
	public static final int CMD_REFRESH_CONNECTION = 105;
	public static final int CMD_SWITCH_USER = 106;
	public static final int CMD_RECORD_LOG = 107;
	public static final int CMD_SET_NORMAL_LOGGABLE = 108;
	public static final int CMD_SCREEN_ON = 109;
	
	public static final int MSG_TYPE_GET_GDID = 1001;
	public static final int MSG_TYPE_ON_PUSH_DATA = 1002;
	public static final int MSG_TYPE_UPLOAD_DATA = 1003;
	public static final int MSG_TYPE_ON_PUSH_CONTROL_INFO = 1004;
	public static final int MSG_TYPE_GET_AID  = 1005;	
	
	private SinaPushService mService = null;	
	private PreferenceUtil mPref = null;
	private PushLogMgr mLogMgr = null;
	private PushAlarmManager mAlarmManager = null;
	private ChannelManager mChannelManager = null;
	private PushTaskManager mPushTaskManager = null;
	private ClickReceiver mClickReceiver;
	private BroadcastReceiver mScreenMonitorReceiver;
	/**
	 * System.nanoTime at the start of the current service-time span. It is set in init and reset
	 * each time CMD_REFRESH_CONNECTION logs a span.
	 */
	private long anchor;
	
	/**
	 * Turns a notification-click broadcast into a click feedback message sent through the push
	 * task manager.
	 */
	private class ClickReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				LogUtil.debug("ClickReceiver onReceive , action: " + intent.getAction());				
				String action = intent.getAction();
				// Only the action for this app id is handled, and the packet extra key carries the
				// same suffix.
				String clickAction = NOTIFICATION_CLICK_ACTION_PREFIX + mPref.getAppid();
				if (clickAction.equals(action)) {
					LogUtil.debug("onReceive clickAction:" + clickAction);
					ClickFeedBean clickData = intent.getParcelableExtra(KEY_NOTIFICATION_CLICK_PACKET
							+ mPref.getAppid());
					if (clickData != null) {
						LogUtil.debug("ClickReceiver onReceive , ClickFeedBackMessage, msgID: "
								+ clickData.getMsgId());
						// Converts to whole seconds since the epoch, so 5,000,250 ms becomes 5,000
						// s.
						int currentTimestamp = (int) (System
								.currentTimeMillis() / 1000);

						ClickFeedBackMessage clickFeedBackMessage = new ClickFeedBackMessage(
								clickData.getMsgId(), // notification id
								mPref.getAid(),
								currentTimestamp);

						mPushTaskManager.sendClickFeedBack(clickFeedBackMessage);
					}
				}
			} catch (Exception e) {
				// Any exception is printed and the click is dropped, so the receiver does not
				// fail.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * context must be the SinaPushService itself, because it is cast and its shared helpers are
	 * cached here.
	 */
	public MPSChannel(Context context) {
		mService = (SinaPushService) context;
		mPref = mService.getPreferenceUtil();
		mLogMgr = mService.getPushLogMgr();
		mAlarmManager = mService.getPushAlarmManager();
		mChannelManager = mService.getChannelManager();
		mLogMgr = mService.getPushLogMgr();
	}	

	@Override
	public void init() {
		LogUtil.info("MPS Push Channel Init");
		anchor = System.nanoTime();
		
		mClickReceiver = new ClickReceiver();
		IntentFilter clickReceiverFilter = new IntentFilter();
		clickReceiverFilter.addAction(NOTIFICATION_CLICK_ACTION_PREFIX + mPref.getAppid());
		mService.registerReceiver(mClickReceiver, clickReceiverFilter);
				
		mAlarmManager.registerAlarmReceiver(HEART_BEAT_ACTION_PREFIX + mPref.getAppid());
		mAlarmManager.registerAlarmReceiver(PUSHTASK_ISRUNING_ACTION_PREFIX + mPref.getAppid());
		mAlarmManager.registerAlarmReceiver(HTTPPUSHTASK_ACTION_PREFIX + mPref.getAppid());
		// check every 10 minutes whether the push task is still running
		long start = SystemClock.elapsedRealtime() + PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL;
		mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING, PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL, start);
		// Created here, so operate branches that use the manager need init to have run first.
		mPushTaskManager = new PushTaskManager(this);
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_MPS_INIT), mPref.getAppid(), mPref.getChannelId());

		LogUtil.info("MPS Push Channel gdid =============== " + mPref.getGdid());
		
		mScreenMonitorReceiver = new ScreenMonitorReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		mService.registerReceiver(mScreenMonitorReceiver, filter);
				
		mPushTaskManager.startSocketPush();
	}
	
	@Override
	public void close() {
		// Socket push is stopped first and the reference is cleared, so later task checks, HTTP
		// push and user-switch commands do nothing.
		if (mPushTaskManager != null) {
			mPushTaskManager.stopSocketPush();
			mPushTaskManager = null;
		}
		if (mClickReceiver != null) {
			mService.unregisterReceiver(mClickReceiver);
		}
		if (mAlarmManager != null) {
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING);			
		}
		
		if (mScreenMonitorReceiver != null) {
			mService.unregisterReceiver(mScreenMonitorReceiver);
		}
		
		// Converts nanoseconds to milliseconds, so 90,000,000,000 ns since init gives 90,000 ms.
		// The span is logged only when it lies strictly between STAT_TIME_MIN and STAT_TIME_MAX.
		long duration = (System.nanoTime() - anchor) / (1000 * 1000);
		if (duration > Configration.STAT_TIME_MIN && duration < Configration.STAT_TIME_MAX) {
			LogUtil.info("MPS quit, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME), String.valueOf(duration));
		}
		return;		
	}	

	@Override
	public void operate(Command cmd) {
		if (cmd == null)
			return;		
		// Commands whose channel code is not this channel's are dropped.
		if (!isCommandValid(cmd.getChannelCode()))
			return;
		
		int cmdCode = cmd.getCmdCode();
		LogUtil.debug("mpschannel.operate:cmdCode=" + cmdCode);
		switch(cmdCode) {
		case CMD_STOP:
			onDestoryMPS();
			break;
		case CMD_INIT:
			onCreateMPS();
			break;
		case CMD_TRIGGER_HB:
			onTriggerHB();
			break;	
		case CMD_RECORD_LOG:
			break;	
		case ChannelManager.CMD_GET_GDID:
			String param = cmd.getParam();
			if(param != null && param.length() > 0)
			{
				LogUtil.verbose("mpsChannel.operate:params=" + param);
				onCatchGdid(param);
			}
			break;
		case ChannelManager.CMD_SEND_UPLOAD_DATA:
			// The extra must be an UploadMessage or the cast throws. A null extra is passed on as
			// null.
			UploadMessage um = (UploadMessage)cmd.getExtra();
			mPushTaskManager.sendUploadData(um);
			LogUtil.debug("MPS Channel->send: " + um);
			break;
		case CMD_START_HTTP_PUSH:
			if (mPushTaskManager != null) {
				mPushTaskManager.startHttpPush(HttpPushTask.TYPE_TIMER_LOOP);
			}				
			break;
		case CMD_REFRESH_CONNECTION:
			// After the socket check, logs the time since anchor and restarts the span, so each
			// logged value covers only the time since the previous log.
			this.checkPushTaskIsRunning();
			
			long duration = (System.nanoTime() - anchor) / (1000 * 1000);
			if (duration > Configration.STAT_TIME_MIN && duration < Configration.STAT_TIME_MAX) {
				LogUtil.info("MPS running, duration= " + duration + "ms");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME), String.valueOf(duration));
				anchor = System.nanoTime();
			}
			break;			
		case CMD_SWITCH_USER:
			if (mPushTaskManager != null) {
				mPushTaskManager.restartSocketPush();
			}
			break;
			
		case CMD_SET_NORMAL_LOGGABLE:
			try {
				// parseBoolean gives true only for "true" in any letter case. A null param or any
				// other text gives false.
				boolean enable = Boolean.parseBoolean(cmd.getParam());
				mPref.setNormalLoggableFlag(enable);
			} catch (Exception e) {
			}
			break;
			
		case CMD_SCREEN_ON:
			this.checkPushTaskIsRunning();			
			break;
			
		default:
			// Unknown command codes still trigger a socket check, but only when the network state
			// is known.
			if (NetworkState.netStatus != NetworkState.NetStatus.UNKNOW) {				
				checkPushTaskIsRunning();				
			}
			break;
		}
	}
	
	private boolean isCommandValid(int cmdChannelCode) {
		// Fixed at 0, so only commands with channel code 0 pass.
		int currentChannelCode = 0;
		LogUtil.debug("mpschannel.operate:cmdChannelCode=" + cmdChannelCode);
        		
		if (cmdChannelCode != currentChannelCode) {
			LogUtil.error("cmdChannelCode invalid, current channel= " + currentChannelCode);
			return false;
		}		
		return true;
	}
	
	private void onCreateMPS(){			
		// A running-channel code of 0, the same code isCommandValid accepts, counts as this
		// channel already running. Any other code causes that channel to be closed and this one
		// initialised.
		if (mChannelManager.getRunningChannel() == 0)
			LogUtil.info("MPS Channel already exist! ");
		else {
			mChannelManager.closeChannel();						
			init();
		}
	}
	
	private void onDestoryMPS() {		
		// Tears down receivers, alarms and the socket push before asking the service to stop
		// itself.
		close();			
		mService.processStopSelf();			
	}
	
	private void onCatchGdid(String gdid) {
		if (gdid != null && gdid.length() > 0) {			
			// Stores the gdid and queues a GdidServiceMsg carrying it and the app id on the
			// service.
			mPref.setGdid(gdid);
			GdidServiceMsg packet = new GdidServiceMsg();
			packet.setAppId(mPref.getAppid());
			packet.setGdid(gdid);			
			mService.insertMessage(packet);				
		}		
	}
			
	private void onTriggerHB() {
		long interval = mPushTaskManager.getSocketPushTask().getHeartBeatActiveInteval();
		long lastActive = mPushTaskManager.getSocketPushTask().getLastSocketActiveTime();
		long current = SystemClock.elapsedRealtime();
		LogUtil.debug("lastActive~current = " + (current - lastActive) + "ms");
				
		// Heartbeat due time on the elapsed-realtime clock. For example, lastActive 100,000 plus
		// interval 240,000 gives 340,000. At a current time of 300,000 the heartbeat is not due,
		// so the alarm is set to fire 40,000 ms later.
		long time = (lastActive + interval);
		if (time <= current) {
			if (mPushTaskManager != null) {
				LogUtil.debug("Alarm HB: sent!");
				mPushTaskManager.sendHeartBeat();
			}
		} else {
			// Cancels any pending heartbeat alarm before registering the new one at the due time.
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, interval, time);
			LogUtil.debug("Alarm HB: delayed " + (time - current) + "ms");
		}
		
		// This local variable shadows the anchor field. It holds the socket task's data-state
		// anchor, and the field is left unchanged.
		long anchor = mPushTaskManager.getSocketPushTask().getDataStateAnchor();
		long currentNanos = System.nanoTime();
		long duration = (currentNanos - anchor) / (1000 * 1000);
		// Logs socket-online time once it exceeds 299,000 ms (one local heartbeat interval less
		// one second) and is still below STAT_TIME_MAX, then restarts that span at now.
		if (duration > (LOCAL_HEARTBEAT_INTERVAL - 1000) && duration < Configration.STAT_TIME_MAX) {
			LogUtil.debug("socket keep online, duration= " + duration + "ms");
			
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME),
					NetworkState.netStatus.toString(), String.valueOf(duration));
			mPushTaskManager.getSocketPushTask().setDataStateAnchor(currentNanos);
		}
	}	
	
	/**
	 * Asks the manager to check the socket push. It does nothing before init or after close.
	 */
	public void checkPushTaskIsRunning() {		
		if (mPushTaskManager != null)
			mPushTaskManager.checkSocketPush();
	}	

	public PushTaskManager getPushTaskManager() {		
		return mPushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager pushTaskManager) {
		this.mPushTaskManager = pushTaskManager;
	}

	public SinaPushService getService() {
		return mService;
	}	
}
