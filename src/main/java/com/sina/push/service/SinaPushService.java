/*
 * Runs a push client as an Android service, one copy per app. Each copy negotiates with the others
 * over a permission-protected broadcast to decide which copy is master. onCreate stores the
 * enabled flags and calls init. init registers receivers for connectivity, configuration, dialog
 * and detection broadcasts, starts the receive and send handlers and the ChannelManager, and
 * starts the detect thread. onStart sends upload commands to the send handler and all other
 * commands to the ChannelManager. onPush parses incoming packets and drops duplicate message ids
 * before they reach the receive handler. onDestroy undoes init and broadcasts a restart action for
 * this appid.
 */
package com.sina.push.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import com.sina.push.LangChangeReceiver;
import com.sina.push.channel.ChannelManager;
import com.sina.push.event.PushEventManager;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.net.NetworkState;
import com.sina.push.packetprocess.PushPacketProcessManager;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PushDataParser;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class SinaPushService extends Service {

	public static final String MPS_SERVICE_NAME = "com.sina.push.service.SinaPushService";
	
	public static final String PUSH_MSGRECV_ACTION_PREFIX = "sina.push.action.msgreceive";
	public static final String PUSH_SERVICE_ACTION_PREFIX = "sina.push.action.service";
	public static final String SHOW_DIALOG_ACTION_PREFIX = "com.sina.showdialog.action.";
	public static final String RESTART_SERVICE_ACTION_PREFIX = "com.sina.restart.action.";
	/**
	 * Each service starts as Master in init and becomes Slave when a broadcast shows a master with
	 * an earlier create time. A Slave that has had no master info for more than 5000 ms promotes
	 * itself back to Master.
	 */
	enum ServiceState {Slave, Master}	
	
	public static final String KEY_SERVICE_INFO = "key.service.info";
	public static final String DETECT_MASTER_ACTION = "com.sina.detect.master.action";
	public static final String SINA_PUSH_PERMISSION = "com.sina.permission.SINA_PUSH";
	public static final String KEY_LOG_EVENT = "key.event.type";
	
	private final String ERROR_CODE_INVALID_GDID = "100";
	/**
	 * Collects the service infos learned from detection broadcasts. Membership depends on
	 * PushServiceInfo equality, so each distinct info writes its package/appid pair to preferences
	 * once per service lifetime.
	 */
	private Set<PushServiceInfo> appInfoList = new HashSet<PushServiceInfo>();
	private DetectReceiver mReceiver;
	private PushServiceInfo mServiceInfo;
	private PushServiceInfo mMasterServiceInfo;
	private DetectMasterThread mDetectMasterThread;
	private ServiceConnMgr mServiceConnMgr;
	private PushEventManager mPushEventManager;
	/**
	 * Start of the current detection window. The detect thread measures MAX_DETECT_DUR from this
	 * value, and resetDetectMaster moves it to the current time.
	 */
	private long mDetectTimeAnchor;
	private PreferenceUtil mPref = null;
	private Context mContext;
	private PushAlarmManager mPushAlarmManager;
	
	private MessageReceiveHandler mMessageHandler = null;
	private MessageSendHandler mSendHandler = null;
	private ChannelManager mChannelManager = null;
	private Handler mHandler;

	private BroadcastReceiver mNetworkChangedReceiver;
	private BroadcastReceiver mLangChangeReceiver;
	private BroadcastReceiver mShowDialogReceiver;

	private PushLogMgr mLogMgr;
	private PushPacketProcessManager mPacketProcessMgr;
	
	/**
	 * Set by processStopSelf before the delayed stopSelf, so callers can check isShutDown() while
	 * the service is winding down.
	 */
	private boolean isShutDown = false;
	
	public SinaPushService() {
		// The Handler binds to the thread that constructs the service, so the delayed stopSelf in
		// processStopSelf runs on that thread.
		mHandler = new Handler();
	}
	
	public void onCreate() {
		mContext = this.getApplicationContext();
		mPref = PreferenceUtil.getInstance(mContext);
		mLogMgr = PushLogMgr.getInstance(mContext);
		LogUtil.debug("SinaPushService.onCreate: [push="+mPref.isPushServiceEnabled()
				+",gdid="+mPref.getGdid()+",appid="+mPref.getAppid()+",aid="+mPref.getAid()+",uid="+mPref.getUid()+"]");
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_START), "SinaPushService.onCreate",
				String.valueOf(mPref.getAppid()), String.valueOf(mPref.isPushServiceEnabled()), mPref.getAid());
		// init runs after mPref and mLogMgr are set because it reads the appid and other
		// preferences from them.
		init();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Command cmd = new Command(intent);
		LogUtil.debug("SinaPushService onStart: "+cmd.toString());
		// For an upload command, the parameter is encoded as UTF-8 and wrapped with a fresh logid
		// plus the uid, gdid and aid from preferences. If the send handler is null, the message is
		// dropped.
		if(cmd.getCmdCode() == ChannelManager.CMD_SEND_UPLOAD_DATA){
			try {
				byte[] content = cmd.getParam().getBytes("utf-8");
				UploadMessage upLoadMessage = new UploadMessage(content, 
															LogUtil.generateLogid(), mPref.getUid(), mPref.getGdid(), mPref.getAid());
				UploadServiceMsg uploadMsg = new UploadServiceMsg();
				uploadMsg.setAppId(mPref.getAppid());
				uploadMsg.setMessage(upLoadMessage);
				if(mSendHandler != null)
					mSendHandler.insertMessage(uploadMsg);
			} catch (UnsupportedEncodingException e) {
				LogUtil.error("Parse parameter: [" + cmd.getParam() + "] error");
			}
		}else{
			// Any other command goes to the ChannelManager. onDestroy nulls it, so commands that
			// arrive afterwards are ignored.
			if(mChannelManager != null)
				mChannelManager.onChannelOperation(cmd);
		}
		super.onStart(intent, startId);
	}

	public static final int CMD_STOPSELF = 1;
	public void processStopSelf(){
		// Disconnects bound clients first, then marks the shutdown. After that, stopSelf is
		// delayed by 1000 ms on mHandler, which in turn leads to onDestroy.
		if(mServiceConnMgr != null){
			LogUtil.debug("CMD_STOPSELF disconnectAll");
			mServiceConnMgr.disconnectAll();
		}
		isShutDown = true;
		// delay 1S stopSelf;
		
		LogUtil.warning("SinaPushService::delay 1S,  stopSelf()");
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				stopSelf();
			}
		}, 1000);
	}
	
	public void onDestroy() {
		LogUtil.debug("onDestroy! appid="+mPref.getAppid());
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_STOP), mPref.getAppid());
		if (mDetectMasterThread != null) 
			mDetectMasterThread.stopThread();
		if (mServiceConnMgr != null) 
			mServiceConnMgr.doUnbindMaster();
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		if (mNetworkChangedReceiver != null)
			unregisterReceiver(mNetworkChangedReceiver);
		if (mLangChangeReceiver != null)
			unregisterReceiver(mLangChangeReceiver);
		if (mShowDialogReceiver != null)
			unregisterReceiver(mShowDialogReceiver);
		// Cancels every alarm after unregistering the alarm receiver, which includes the 300000 ms
		// check-state alarm set by the detect thread.
		if (mPushAlarmManager != null){
			mPushAlarmManager.unRegisterAlarmReceiver();
			mPushAlarmManager.cancleAllAlarm();
		}
		if (mChannelManager != null){
			mChannelManager = null;
		}
		if (mMessageHandler != null){
			mMessageHandler.stopHandle();
		}
		if (mSendHandler != null){
			mSendHandler.stopHandle();
		}
		
		mMasterServiceInfo = null;
		// Reverses the flags that init set to true and 1, so the preferences no longer report the
		// push service as running.
		mPref.setPushServiceEnabled(false);
		mPref.setCanPushFlag(0);

		// The restart action is appid-specific, matching SHOW_DIALOG_ACTION_PREFIX + appid in
		// init. Unlike the detection broadcast, it is sent without a permission.
		Intent intent = new Intent(RESTART_SERVICE_ACTION_PREFIX + mPref.getAppid()); 
		sendBroadcast(intent); 
		LogUtil.info("onDestroy send action:"+RESTART_SERVICE_ACTION_PREFIX + mPref.getAppid());
		
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		// Returns the ServiceConnMgr messenger's binder. Returning null when there is no manager
		// or no messenger gives binding clients no interface.
		if(mServiceConnMgr != null){
			Messenger messenger = mServiceConnMgr.getMessenger();
			if(messenger != null)
				return messenger.getBinder();
		}
		return null;
	}
	
	public boolean onUnbind(Intent intent) {
		LogUtil.debug("SinaPushService onUnbind, shutDown = " + isShutDown);
		return super.onUnbind(intent);
	}
	
	private void init() {
		LogUtil.initTag(mPref.getAppid());
		LogUtil.info("SinaPushService init....");
		mPref.setPushServiceEnabled(true);
		mPref.setCanPushFlag(1);
		mServiceInfo = new PushServiceInfo();
		// A new service claims Master with its current time as create time. DetectReceiver then
		// gives way to any master whose create time is earlier.
		mServiceInfo.setState(ServiceState.Master);
		mServiceInfo.setAppId(String.valueOf(mPref.getAppid()));
		mServiceInfo.setAppPackageName(mPref.getPackageName());
		mServiceInfo.setAction(mPref.getServiceAction());
		mServiceInfo.setCreateTime(System.currentTimeMillis());
		mPushEventManager = new PushEventManager(this);
		mPacketProcessMgr = new PushPacketProcessManager(this);

		mNetworkChangedReceiver = new NetworkState.NetworkChangedReceiver();
		registerReceiver(mNetworkChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		mLangChangeReceiver = new LangChangeReceiver();
		registerReceiver(mLangChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		
		mShowDialogReceiver = new ShowDialogBroadcastReceiver();
		// Passing SINA_PUSH_PERMISSION means only senders holding that permission can reach this
		// receiver. The same applies to DetectReceiver below.
		registerReceiver(mShowDialogReceiver, new IntentFilter(SHOW_DIALOG_ACTION_PREFIX + mPref.getAppid()),
				SINA_PUSH_PERMISSION, null);
		
		mServiceConnMgr = new ServiceConnMgr(this);
		mPushAlarmManager = new PushAlarmManager(this);
		mMessageHandler = new MessageReceiveHandler(this); 
		mMessageHandler.startHandle();
		
		mSendHandler = new MessageSendHandler(this); 
		mSendHandler.startHandle();
		// The anchor is set before the detect thread starts, so the first loop measures its 5000
		// ms from here.
		mDetectTimeAnchor = System.currentTimeMillis();
		
		mReceiver = new DetectReceiver();
		registerReceiver(mReceiver, new IntentFilter(DETECT_MASTER_ACTION), SINA_PUSH_PERMISSION, null);
		mDetectMasterThread = new DetectMasterThread();
		mDetectMasterThread.startThread();
		NetworkState.check(getApplicationContext());
		mChannelManager = new ChannelManager(this);
		startForeground(0, new Notification());
	}

	/**
	 * Polls every 500 to 1500 ms. While this service is Slave with no master, it broadcasts its
	 * own info. Once more than 5000 ms have passed since mDetectTimeAnchor, it promotes itself to
	 * Master. As soon as it is Master or knows a master, it ends and hands periodic checking to a
	 * 300000 ms alarm.
	 */
	private class DetectMasterThread {
		private volatile boolean running = false;
		private final long MAX_DETECT_DUR = 5000;

		private DetectMasterThread() {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (running) {
							if ((mServiceInfo.getState() == ServiceState.Slave)
									&& (mMasterServiceInfo == null)) {
								if (System.currentTimeMillis()
										- mDetectTimeAnchor > MAX_DETECT_DUR) {
									LogUtil.info("MASTER is self, appid="
											+ mServiceInfo.getAppId());
									mServiceInfo.setState(ServiceState.Master);
								} else {
									LogUtil.debug("Slave search... my-appid="
											+ mServiceInfo.getAppId());
									detectBroadcast();
								}
							}
							if ((mServiceInfo.getState() == ServiceState.Master)
									|| (mMasterServiceInfo != null)) {
								// stopThread clears running and interrupts this same thread.
								// registerAlarm still runs, and then the sleep below throws at
								// once, so the loop exits through the catch.
								stopThread();
								mPushAlarmManager
										.registerAlarm(
												PushAlarmManager.ALARM_TYPE_CHECK_STATE,
												300000L,
												SystemClock.elapsedRealtime());
							}
							Thread.sleep(getRandomSleepTime());
						}
					} catch (InterruptedException e) {
					}
				}
			});
		}

		public void stopThread() {
			running = false;
			mThread.interrupt();
		}

		public void startThread() {
			mThread.setName("Check-state");
			running = true;
			mThread.start();
		}

		private Thread mThread;

		private long getRandomSleepTime() {
			// The range is 500 ms up to just under 1500 ms, for example 500 + 0.42 * 1000 = 920
			// ms. The jitter staggers broadcasts from several services.
			return (long) (500 + Math.random() * 1000);
		}
	}

	private class DetectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				PushServiceInfo info = intent.getParcelableExtra(KEY_SERVICE_INFO);
				if (info != null) {
					if (!appInfoList.contains(info)) {
						appInfoList.add(info);
						// A non-numeric appId makes parseInt throw, and the outer catch absorbs
						// it. Because the info was already added to the set, that pair is not
						// retried.
						mPref.putPackageAppID(info.getAppPackageName(), Integer.parseInt(info.getAppId()));
					}
					// Broadcasts carrying this service's own appId are ignored, including its own
					// detection broadcasts.
					if (!info.getAppId().equals(mServiceInfo.getAppId())) {
						if (info.getState() == ServiceState.Master) {
							// A Slave with no master takes the first master broadcast it hears and
							// binds to it.
							if ((mServiceInfo.getState() == ServiceState.Slave) && (mMasterServiceInfo == null)) {
								LogUtil.info("receive master info my-appid="
										+ mServiceInfo.getAppId()
										+ " master appid=" + info.getAppId());
								mMasterServiceInfo = info;
								bindMaster();
							}
							// The older master wins. If this service was created at 2000 and the
							// other at 1000, then 1000 < 2000, so this one disconnects its
							// clients, becomes Slave and binds the other. With equal create times,
							// neither side yields.
							if ((mServiceInfo.getState() == ServiceState.Master)
									&& (info.getCreateTime() < mServiceInfo
											.getCreateTime())) {
								disconnect();
								mServiceInfo.setState(ServiceState.Slave);
								mMasterServiceInfo = info;
								bindMaster();
							}
						}
						// A master answers every foreign broadcast with its own info. This lets a
						// searching Slave find it within its 5000 ms window.
						if (mServiceInfo.getState() == ServiceState.Master) {
							detectBroadcast();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void detectBroadcast() {
		Intent intent = new Intent(DETECT_MASTER_ACTION);
		intent.putExtra(KEY_SERVICE_INFO, mServiceInfo);
		// Only receivers holding SINA_PUSH_PERMISSION get this broadcast, and it carries the
		// current state and create time of mServiceInfo.
		sendBroadcast(intent, SINA_PUSH_PERMISSION);
	}

	public void onPush(PushMsgPacket pushMsgPacket) {
		LogUtil.info("---RECV A　PUSH　MSG---");
		try{
			// The appId for routing comes from the parsed payload, not from the preferences. Any
			// parse failure is printed and the packet is dropped.
			PushDataPacket payload = PushDataParser.parser(pushMsgPacket.getMsgID(), pushMsgPacket.getMsgData());
			PushDataServiceMsg pushMsg = new PushDataServiceMsg();
			pushMsg.setAppId(String.valueOf(payload.getAppID()));
			pushMsg.setPayload(payload);

			insertMessage(pushMsg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void bindMaster() {
		mServiceConnMgr.doBindMaster();
	}

	void disconnect() {
		LogUtil.debug("disConnect....");
		mServiceConnMgr.disconnect();
	}
	
	public void insertMessage(ServiceMsg msg){
		LogUtil.verbose("--SinaPushService-insertMessage---");
		try{
			// A null message or a missing handler makes this a no-op. Duplicate checking applies
			// only to PushDataServiceMsg, by payload msgID, so a redelivered push is inserted
			// once.
			if(mMessageHandler != null && msg != null){
				if(msg instanceof PushDataServiceMsg){
					String msgId = ((PushDataServiceMsg)msg).getPayload().getMsgID();
					if(mMessageHandler.isMsgExist(msgId)){
						LogUtil.info("Message [id="+msgId+"] exists, No need to insert!");
						return;
					}
				}
				this.mMessageHandler.insertMessage(msg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Deprecated
	public void insertSendMessage(ServiceMsg msg){
		if(mSendHandler != null)
			this.mSendHandler.insertMessage(msg);
	}
	
	@SuppressWarnings("unused")
	@Deprecated
	private void checkState() {
		if ((mServiceInfo.getState() == ServiceState.Slave)) {
			if (mMasterServiceInfo == null) {
				mDetectMasterThread.stopThread();
				mDetectMasterThread = new DetectMasterThread();
				mDetectMasterThread.startThread();
			} else {
				LogUtil.debug("Slave my-appid=" + mServiceInfo.getAppId()
						+ " master-appid=" + mMasterServiceInfo.getAppId());
			}
		}
		if (mServiceInfo.getState() == ServiceState.Master) {
			LogUtil.debug("Master broadcast... my-appid="
					+ mServiceInfo.getAppId());
			detectBroadcast();
		}
	}

	public ChannelManager getChannelManager(){
		return mChannelManager;
	}
	
	public void setChannelManager(ChannelManager channelManager){
		this.mChannelManager = channelManager;
	}
	
	public ServiceConnMgr getServiceConnMgr(){
		return mServiceConnMgr;
	}

	public PushServiceInfo getServiceInfo(){
		return mServiceInfo;
	}

	PushEventManager getPushEventManager(){
		return mPushEventManager;
	}
	
	PushPacketProcessManager getPacketProcessManager(){
		return mPacketProcessMgr;
	}
	
	public void setServiceInfo(PushServiceInfo mServiceInfo) {
		this.mServiceInfo = mServiceInfo;
	}
	
	public PushServiceInfo getMasterServiceInfo(){
		return mMasterServiceInfo;
	}
	
	public PushAlarmManager getPushAlarmManager(){
		return mPushAlarmManager;
	}
	
	public PreferenceUtil getPreferenceUtil(){
		return mPref;
	}
	
	public PushLogMgr getPushLogMgr(){
		return mLogMgr;
	}

	void resetDetectMaster(){
		// Clears the known master, opens a new detection window and cancels the check-state alarm
		// before replacing the thread. The service state is left unchanged, so a Master's new
		// thread stops on its first loop and registers the alarm again.
		mMasterServiceInfo = null;
		mDetectTimeAnchor = System.currentTimeMillis();
		mPushAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_CHECK_STATE);
		mDetectMasterThread.stopThread();
		mDetectMasterThread = new DetectMasterThread();
		mDetectMasterThread.startThread();
	}
	
	public boolean isShutDown(){
		return isShutDown;
	}
}
