/*
 * Drives a push long connection through a chain of states: connection, auth, login and data. Each
 * is an IPushState built once in init(), and each reports a switch code from request(). A
 * background thread in the inner runner calls request() in a loop. It resets the retry count on
 * SWITCH_NORMAL, sleeps with a growing random back-off on SWITCH_NETWORK, and ends on error codes
 * or on GDID_INVALIDATE, which clears the stored gdid and starts a new registration. In the data
 * state the class sends heartbeats, click feedback and uploads over the shared SocketManager. Each
 * heartbeat arms a 10-second timer that drops the socket unless the reply cancels it first.
 */
package com.sina.push.connection;

import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.GdidRegister;
import com.sina.push.connection.state.AuthState;
import com.sina.push.connection.state.ConnectionState;
import com.sina.push.connection.state.DataState;
import com.sina.push.connection.state.IPushState;
import com.sina.push.connection.state.LoginState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SocketPushTask {

	/**
	 * Codes returned by getSocketConnectionState(); that method shows when each one is chosen.
	 */
	public final static int SOCKET_STATUS_UNAVAILABLE = 0;

	public final static int SOCKET_STATUS_AVAILABLE = 1;

	public final static int SOCKET_STATUS_UNKNOWN = 2;

	/**
	 * Also equal to SWITCH_NORMAL (both 0), so a successful dealAuthResult tells the runner loop
	 * to reset its attempt count.
	 */
	private static final int AUTHRESULT_SUCCESS = 0;

	/**
	 * Auth result code passed through unchanged by dealAuthResult; the runner answers it by
	 * clearing the stored gdid and registering again.
	 */
	public static final int GDID_INVALIDATE = 0x11;

	/**
	 * Switch codes form groups: 0x20 for API/server errors (0x21, 0x22), 0x30 for network (0x31
	 * local error) and 0x40 for disconnect. In the runner only SWITCH_NETWORK itself leads to a
	 * back-off sleep, and 0x21, 0x22, 0x31 and 0x40 stop the thread. Any other code, such as
	 * SWITCH_BREAK, leaves attempts unchanged and loops straight back to request().
	 */
	public static final int SWITCH_WAIT = 0x20;

	public static final int SWITCH_APIERR = SWITCH_WAIT | 1;

	public static final int SWITCH_SERVERERR = SWITCH_WAIT | 2;

	public static final int SWITCH_BREAK = 1;

	public static final int SWITCH_NORMAL = 0;

	public static final int SWITCH_NETWORK = 0x30;

	public static final int SWITCH_LOCALERR = SWITCH_NETWORK | 1;

	public static final int SWITCH_DISCONNECT = 0x40;

	private SinaPushService mSinaPushService;

	private SocketManager mSocketMgr = null;

	private PushLogMgr mLogMgr;

	private PreferenceUtil mPref;

	private PushAlarmManager mAlarmManager;

	private String mAuthServer;

	private int mAuthPort;

	private String mGateway;

	private int mGatewayPort;

	/**
	 * The transitions in this class assign mCurrentState only to these four instances, which is
	 * why an equals() check against mDataState serves as the "ready to send" test.
	 */
	IPushState mConnectionState;

	IPushState mAuthState;

	IPushState mLoginState;

	IPushState mDataState;

	IPushState mCurrentState;

	private SocketPushTaskRunner mPushTaskRunner;

	private HeartBeatMessage mHeartBeatMessage;

	/**
	 * Armed by each sendHeartBeat and cancelled by dealHeartBeat when the server's reply arrives.
	 */
	private Timer mHeartBeatOutTimer;

	/**
	 * Sent click feedback keyed by message id; the first message for an id is stored, later ones
	 * with the same id are sent but not stored.
	 */
	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessageHashMaps;
	
	private long lastSocketActiveTime;
	
	//默认间隔5分钟,之后由服务器下发
	private long heartBeatActiveInteval = 5*60*1000;

	private PushTaskManager pushTaskManager;
	
	private long dataStateAnchor;

	/**
	 * taskManager must be non-null, and so must its SinaPushService, because init() pulls
	 * preferences, logging and alarms from it.
	 */
	public SocketPushTask(PushTaskManager taskManager) {
		this.clickFeedBackMessageHashMaps = new HashMap<String, ClickFeedBackMessage>();
		this.lastSocketActiveTime = SystemClock.elapsedRealtime();
		this.mSinaPushService = taskManager.getSinaPushService();
		this.pushTaskManager = taskManager;
		init();
	}

	/**
	 * The task starts in the connection state, so the first request() opens a socket.
	 */
	private void init() {
		this.mPref = mSinaPushService.getPreferenceUtil();
		this.mLogMgr = mSinaPushService.getPushLogMgr();

		this.mAlarmManager = mSinaPushService.getPushAlarmManager();
		this.mConnectionState = new ConnectionState(this);
		this.mAuthState = new AuthState(this);
		this.mLoginState = new LoginState(this);
		this.mDataState = new DataState(this);

		this.mCurrentState = mConnectionState;
		mPushTaskRunner = new SocketPushTaskRunner(this);
	}

	/**
	 * Runs one step of the current state; the runner loop reads the returned switch code.
	 */
	public int request() {
		return mCurrentState.request();

	}

	public void setState(IPushState state) {
		this.mCurrentState = state;
	}

	/**
	 * Closes any open socket, returns to the connection state so the next request() reconnects
	 * from the start, and cancels the heartbeat alarm.
	 */
	public void interrupt() {
		if (mSocketMgr != null) {
			mSocketMgr.shutDownConnection();
		}
		this.mCurrentState = mConnectionState;
		if (mSinaPushService.getPushAlarmManager() != null) {
			// 取消心跳闹钟
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
		}
	}

	//暂停socket长连接的运行
	public void stopSocketPush() {
		// stopPush clears the running flag before it interrupts, so the loop condition fails and
		// the thread exits instead of retrying.
		if (mPushTaskRunner != null && mPushTaskRunner.isRunning()) {
			mPushTaskRunner.stopPush();
		}
	}
	
	//停止socket长连接的运行.并开启新的线程
	public void restartSocketPush() {
		// With a running thread, restartPush interrupts it and drops the connection, but
		// mIsRunning stays true, so the same thread loops back to request() in the connection
		// state.
		if (mPushTaskRunner != null) {
			if(mPushTaskRunner.isRunning()){
				LogUtil.debug("restartSocketPush. status: running. action: restart");
				mPushTaskRunner.restartPush();
			}else{
				LogUtil.debug("restartSocketPush. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}
	
	//开启新的socket线程
	public void startSocketPush() {
		// Resetting attempts makes the next back-off use the shortest 0–5 s bucket; a thread that
		// is already running is otherwise left alone.
		if (mPushTaskRunner != null) {
			mPushTaskRunner.resetAttemps();
			if(!mPushTaskRunner.isRunning()){
				LogUtil.debug("PushTaskRunner isnot running: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	//检查socket线程: 运行中则唤醒等待的线程, 否则开启新的线程
	public void checkSocketPush() {
		// The interrupt only takes effect while the thread sleeps, so a thread in the middle of a
		// request is not disturbed.
		if (mPushTaskRunner != null) {
			mPushTaskRunner.resetAttemps();
			if(mPushTaskRunner.isRunning()){
				LogUtil.debug("Check PushTaskRunner. status: running. action: interrupt");
				interrupteSocketRunner();
			}else{
				LogUtil.debug("Check PushTaskRunner. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}
	
	//打断正在睡眠等待连接的线程,让其参与竞争连接
	public void interrupteSocketRunner() {
		// Waking the thread ends its Thread.sleep in sleepSometimeToConnect; attempts still
		// increments there in finally.
		if (mPushTaskRunner != null && mPushTaskRunner.isSleeping()) {
			mPushTaskRunner.interruptRunner();
		}
	}

	//获取socket的服务状态: 状态——(1)运行中,未建立连接, 0尝试次数
	public int getSocketConnectionState(){
		// Example: running with attempts 0 in LoginState gives UNKNOWN. Running after one failed
		// connect (attempts 1) gives UNAVAILABLE, whatever the state.
		if(mPushTaskRunner != null && mPushTaskRunner.isRunning() && mPushTaskRunner.getRetryAttempts() == 0){
			if(mCurrentState instanceof DataState){
				return SOCKET_STATUS_AVAILABLE;
			}else{
				return SOCKET_STATUS_UNKNOWN;
			}
		}else {
			return SOCKET_STATUS_UNAVAILABLE;
		}
	}
	
	public boolean isSocketPushTaskRunnerRunning(){
		if(mPushTaskRunner != null){
			return mPushTaskRunner.isRunning();
		}else{
			return false;
		}
	}
	
	/**
	 * On success it persists a new or changed aid and queues an AidServiceMsg, stores the gateway
	 * address from the packet, and advances to login. On failure it logs and resets to the
	 * connection state. Example: result 0x11 returns GDID_INVALIDATE, and result 5 returns
	 * SWITCH_APIERR (0x21); both end the runner loop.
	 */
	public int dealAuthResult(AuthPacket authPacket) {
		int result = authPacket.getResult();
		if (result == AUTHRESULT_SUCCESS) {
			// 判断是否需要aid同步,将aid持久化
			if (isAidNeedTransfer(authPacket.getAid())) {
				mPref.setAid((authPacket.getAid()));
				AidServiceMsg msg = new AidServiceMsg(authPacket.getAid());
				msg.setAppId(mPref.getAppid());
				mSinaPushService.insertMessage(msg);
			}
			this.mGateway = authPacket.getGatewayIp();
			this.mGatewayPort = authPacket.getGatewayPort();
			this.mCurrentState = mLoginState;

			return AUTHRESULT_SUCCESS;
		} else {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), "deal AuthPacket", String.valueOf(result),
					authPacket.toString());
			this.mCurrentState = mConnectionState;

			if (result == GDID_INVALIDATE) {
				return GDID_INVALIDATE;
			} else {
				return SWITCH_APIERR;
			}
		}
	}

	@SuppressWarnings("unused")
	private boolean isGdidNeedRegister(String gdid) {
		if (TextUtils.isEmpty(mPref.getGdid())) {
			LogUtil.debug("Gdid is empty, need Register");
			return true;
		} else {
			if (!mPref.getAid().equals(gdid)) {
				LogUtil.debug("aid is update, need Register");
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * True when no aid is stored yet or the stored one differs from the server's; an equal aid
	 * skips the write and the AidServiceMsg.
	 */
	private boolean isAidNeedTransfer(String aid) {
		if (TextUtils.isEmpty(mPref.getAid())) {
			LogUtil.debug("Aid is empty, need Transfer");
			return true;
		} else {
			if (!mPref.getAid().equals(aid)) {
				LogUtil.debug("aid is update, need Transfer");
				return true;
			} else {
				return false;
			}
		}
	}

	private void useHeatBeatLocalStrategy() {
	}

	/**
	 * Outside the data state the feedback is dropped without a log. An IOException is only logged
	 * and the connection is kept, unlike a failed heartbeat.
	 */
	public void sendClickFeedBack(ClickFeedBackMessage message) {
		try {
			if (mCurrentState.equals(mDataState)) {
				LogUtil.verbose("PushTask.DataState.sendClickFeedBack");
				if (!clickFeedBackMessageHashMaps.containsKey(message.getMsgid())) {
					clickFeedBackMessageHashMaps.put(message.getMsgid(), message);
				}
				mSocketMgr.sendMessageOnly(message.getBinMessage());
				LogUtil.debug("socket->send: " + message);
			}
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "sendClickFeedBack");
		}
	}

	/**
	 * The timeout timer is armed before the send. An IOException or a non-numeric app id closes
	 * the socket and resets to the connection state. Outside the data state nothing is sent and no
	 * timer is armed.
	 */
	public void sendHeartBeat() {
		try {
			if (mCurrentState.equals(mDataState)) {
				LogUtil.verbose("PushTask.DataState.sendHeartBeat");
				mHeartBeatMessage = new HeartBeatMessage(mPref.getAid(), Integer.parseInt(mPref.getAppid()));
				mHeartBeatOutTimer = getHBTimeOutTimer();
				mSocketMgr.sendMessageOnly(mHeartBeatMessage.getBinMessage());
				LogUtil.debug("socket->send: " + mHeartBeatMessage);
				useHeatBeatLocalStrategy();
			}
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "sendHeartbeat");
			mSocketMgr.shutDownConnection();
			this.mCurrentState = mConnectionState;
		} catch (NumberFormatException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "sendHeartBeat", e.getMessage());
			mSocketMgr.shutDownConnection();
			this.mCurrentState = mConnectionState;
		}
	}

	/**
	 * Example: the server sends 240, giving 240000 ms. That differs from the default 300000, so
	 * the alarm is re-registered to repeat every 240000 ms, first firing at now + 240000. An
	 * unchanged interval leaves the alarm as it is.
	 */
	public void dealHeartBeat(HeartBeatPacket heartBeatPacket) {
		cancleHBTimeOutTimer();
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_HEARTBEAT), mPref.getAid(), mPref.getAppid(),
				String.valueOf(getHBMessageSize()), String.valueOf(heartBeatPacket.getSize()));
		//需要判断心跳间隔，只有间隔有改，才进行重新间隔设定
		long interval = heartBeatPacket.getHeartBeatTime()*1000;
		if (heartBeatActiveInteval != interval) {
			LogUtil.debug("previous="+heartBeatActiveInteval+",server set HB inteval= "+interval);
			heartBeatActiveInteval = interval;
			// 如果服务器返回的间隔不是之前间隔,那么更新;
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			long start = SystemClock.elapsedRealtime();
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, heartBeatActiveInteval, start
					+ heartBeatActiveInteval);
		}
	}

	/**
	 * Timer.cancel drops the pending shutdown task and ends the timer's thread; calling it again
	 * on a cancelled or already-fired timer does nothing more.
	 */
	public void cancleHBTimeOutTimer() {
		if (mHeartBeatOutTimer != null) {
			LogUtil.debug("HeartBeat cancel Timer");
			mHeartBeatOutTimer.cancel();
		}
	}

	/**
	 * Holds the SocketManager captured when the heartbeat was sent, so it closes that socket even
	 * if mSocketMgr is replaced later. It does not change mCurrentState.
	 */
	private class CancleHBTimerTask extends TimerTask {

		private SocketManager mgr;

		public CancleHBTimerTask(SocketManager mgr) {
			this.mgr = mgr;
		}

		@Override
		public void run() {
			LogUtil.debug("HeartBeat No Response, shut down Connection");
			if (mgr != null) {
				mgr.shutDownConnection();
			}
		}

	}

	/**
	 * Each call creates a new Timer with its own background thread. Returns null if scheduling
	 * throws, which cancleHBTimeOutTimer tolerates.
	 */
	private Timer getHBTimeOutTimer() {
		LogUtil.verbose("HeartBeat gettimeOutTimer");
		Timer timer = null;
		try {
			timer = new Timer();
			// 开启延时10秒的Timer,如果10秒未收到心跳回复,关闭连接;
			timer.schedule(new CancleHBTimerTask(mSocketMgr), 10000);
		} catch (Exception e) {
			LogUtil.error(e.getMessage());
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "getHBTimeOutTimer",
					e.getMessage());
			return null;
		}
		return timer;
	}

	/**
	 * Used only for the heartbeat log; falls back to 18 when no heartbeat message has been built
	 * yet.
	 */
	private int getHBMessageSize() {
		if (mHeartBeatMessage != null)
			return mHeartBeatMessage.getSize();
		return 18;
	}

	/**
	 * Dropped with a warning outside the data state; a null message is ignored. An IOException is
	 * logged but the connection state is not changed. The traffic log records the sent size with 0
	 * received.
	 */
	public void sendUploadMessage(BinMessage binmessage) {
		if (!mCurrentState.equals(mDataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
			return;
		}
		if (binmessage != null) {
			try {
				mSocketMgr.sendMessageOnly(binmessage);
				LogUtil.info("SocketPushTask.DataState.sendUploadMessage");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "UploadMessage", String.valueOf(binmessage
						.getSize()), "0");
			} catch (IOException e) {
				LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
			}
		}
	}

	public String getAuthServer() {
		return mAuthServer;
	}

	public void setAuthServer(String mAuthServer) {
		this.mAuthServer = mAuthServer;
	}

	public int getAuthPort() {
		return mAuthPort;
	}

	public void setAuthPort(int mAuthPort) {
		this.mAuthPort = mAuthPort;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String mGateway) {
		this.mGateway = mGateway;
	}

	public SocketManager getSocketMgr() {
		return mSocketMgr;
	}

	public void setSocketMgr(SocketManager mSocketMgr) {
		this.mSocketMgr = mSocketMgr;
	}

	public int getGatewayPort() {
		return mGatewayPort;
	}

	public void setGatewayPort(int mGatewayPort) {
		this.mGatewayPort = mGatewayPort;
	}

	public PushLogMgr getLogMgr() {
		return mLogMgr;
	}

	/**
	 * Returns the live map, so callers read and change the same entries this task stores.
	 */
	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessageHashMaps() {
		return clickFeedBackMessageHashMaps;
	}

	public IPushState getConnectionState() {
		return mConnectionState;
	}

	public IPushState getAuthState() {
		return mAuthState;
	}

	public IPushState getLoginState() {
		return mLoginState;
	}

	public IPushState getDataState() {
		return mDataState;
	}

	public PreferenceUtil getPrefUtil() {
		return mPref;
	}

	public SinaPushService getSinaPushService() {
		return mSinaPushService;
	}

	/**
	 * Owns the worker thread. The volatile flags let calls from other threads see loop status, and
	 * the runner reference lets a replaced thread notice and exit.
	 */
	private class SocketPushTaskRunner {

		private volatile boolean mIsRunning = false;

		private volatile boolean mIsSleeping = false;

		private volatile Thread runner = null;

		private SocketPushTask mSocketPushTask;
		
		/**
		 * Counts consecutive network failures; it picks the back-off tier and is reported to
		 * pushTaskManager before each sleep.
		 */
		private long attempts;

		public SocketPushTaskRunner(SocketPushTask pushTask) {
			mSocketPushTask = pushTask;
		}

		// 启动一个新的socket连接线程, 并将socket状态设定为起始
		public void startPush() {
			mIsRunning = true;
			mSocketPushTask.mCurrentState = mSocketPushTask.mConnectionState;
			runner = new SocketPushTaskThread("SocketPushTask-Runner");
			runner.start();
		}

		public void stopPush() {
			mIsRunning = false;
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			}
		}

		public void restartPush() {
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			}else{
				startPush();
			}
		}

		public void interruptRunner() {
			if (runner != null) {
				runner.interrupt();
			}
		}

		boolean isRunning() {
			return mIsRunning;
		}

		boolean isSleeping() {
			return mIsSleeping;
		}
		
		private long getRetryAttempts(){
			return attempts;
		}
		
		//改变socket线程的尝试次数为0
		public void resetAttemps() {
			this.attempts = 0;
		}

		/**
		 * Called only from the finally block of the thread that is still current.
		 */
		private void resetThreadStatus() {
			mIsRunning = false;
			mIsSleeping = false;
			runner = null;
			attempts = 0;
		}
		
		/**
		 * nextInt(n) excludes n. attempts 0 gives 0–4999 ms; 1–2 gives 10000–19999; 3–6 gives
		 * 120000–149999; 7 and above gives 600000–659999.
		 */
		private long retryWaitTime(){
			Random random = null;
			int randomWait = 0;
			long delay = 0;
			if(attempts == 0){
				// 概率为0-5秒
				random = new Random();
				delay = random.nextInt(5000);
			}else if (attempts <= 2) {
				randomWait = 10000; // 概率为10-20秒
				random = new Random();
				delay = randomWait + random.nextInt(10000 );
			} else if (attempts <=6) {
				randomWait = 2 * 60000; // 2分钟加0-30秒
				random = new Random();
				delay = randomWait + random.nextInt(30000);
			} else {
				randomWait = 10 * 60000; // 10分钟加0-60秒
				random = new Random();
				delay = randomWait + random.nextInt(60000);
			}
			LogUtil.debug("socket will retry after "+delay+"ms");
			return delay;
		}
		
		private class SocketPushTaskThread extends Thread {

			private String name;

			public SocketPushTaskThread(String runnerName) {
				super();
				this.name = runnerName;
			}

			@Override
			public void run() {
				try {
					do {
						try {
							if (mIsRunning && mSocketPushTask != null) {
								int result = mSocketPushTask.request();
								if (result == SWITCH_NORMAL) {
									attempts = 0;
								} else if (result == SWITCH_NETWORK) {
									LogUtil.debug("attempts ===" + attempts);
									sleepSometimeToConnect();
								} else if (result == SWITCH_APIERR || result == SWITCH_SERVERERR || result == SWITCH_LOCALERR
										|| result == SWITCH_DISCONNECT) {
									LogUtil.warning("PushTaskRunner.stop result:" + result);
									break;
								} else if (result == GDID_INVALIDATE) {
									// The gdid is cleared before a new GdidRegister request is
									// issued, and this thread then exits.
									mPref.setGdid("");
									new GdidRegister(mSinaPushService, mPref.getDeviceSerial(), mPref.getChannelId())
											.request();
									break;
								}
							}
						} catch (Exception e) {
							LogUtil.error("PushTaskRunner ex: " + LogUtil.parseException(e));
							mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(),
									"startPush", e.getMessage());
							break;
						}
					} while (mIsRunning && runner == this);
				} finally {
					// Runs when the loop exits, so isRunning() is false again and a later
					// startPush() creates a fresh thread instead of counting on this one. A thread
					// that startPush() has already replaced leaves the new thread's status alone.
					if (runner == this) {
						resetThreadStatus();
					}
				}
			}

			/**
			 * pushTaskManager hears the current attempt count before the sleep. attempts grows in
			 * finally, so an early wake from interrupt still moves the next wait to a higher tier.
			 */
			private void sleepSometimeToConnect() {
				try {
					if(pushTaskManager != null){
						pushTaskManager.startHttpPushIfSocketIsNotWork(attempts);
					}
					mIsSleeping = true;
					Thread.sleep(retryWaitTime());
				} catch (InterruptedException e) {
					LogUtil.debug("SocketPushTaskThread Wake up ");
				}finally{
					mIsSleeping = false;
					attempts++;
				}
			}
		}
	}

	public long getLastSocketActiveTime() {
		return lastSocketActiveTime;
	}

	public void setLastSocketActiveTime(long lastSocketActiveTime) {
		this.lastSocketActiveTime = lastSocketActiveTime;
	}
	
	public long getHeartBeatActiveInteval(){
		return heartBeatActiveInteval;
	}
	public void setHeartBeatActiveInteval(long interval){
		this.heartBeatActiveInteval = interval;
	}

	public PushTaskManager getPushTaskManager() {
		return pushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager pushTaskManager) {
		this.pushTaskManager = pushTaskManager;
	}
	
	public long getDataStateAnchor(){
		return dataStateAnchor;
	}
	
	public void setDataStateAnchor(long anchor){
		dataStateAnchor = anchor;
	}
	
}
