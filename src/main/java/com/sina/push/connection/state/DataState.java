/*
 * Runs the long-lived receive loop after login. It stops HTTP push, records the socket active time
 * and registers the heartbeat alarm. It then reads and dispatches packets from the task's socket
 * manager until an exception ends the loop. Heartbeat replies and push messages refresh the
 * last-active time. Push messages may need a feedback reply. Action packets are either forwarded
 * to the service (type above 100) or set a logging flag (type 1) with a feedback reply. Click
 * replies drop or resend pending click feedback. Every exit cancels the alarm and heartbeat
 * timeout timer, closes the socket, and may log how long this state lasted.
 */
package com.sina.push.connection.state;

import android.os.SystemClock;

import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.datacenter.Configration;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 保持心跳维护长连接生命周期的任务对应的状态
 * 
 */

public class DataState implements IPushState {

	private PushTaskManager pushTaskManager;

	/*
	 * 用于与长连接服务器通信
	 */
	private PreferenceUtil mPref;

	/*
	 * 日志记录
	 */
	private PushLogMgr mLogMgr;
	
	private SocketPushTask mSocketTask;
	
	private PushAlarmManager mAlarmMgr;
	
	/**
	 * 构造方法 用于初始化所需的PushTask实例、Preference对象 、PushLogMgr实例
	 */
	public DataState(SocketPushTask task) {
		super();
		this.mSocketTask = task;
		this.pushTaskManager = task.getPushTaskManager();
		this.mPref = task.getPrefUtil();
		this.mLogMgr = task.getLogMgr();
		this.mAlarmMgr = mSocketTask.getSinaPushService().getPushAlarmManager();
	}

	/**
	 * 从长连接服务器获取PushMsg 并注册心跳Alarm
	 */
	@Override
	public int request(){

		LogUtil.info("PushTask.DataState");
		// The loop has no normal exit, so this value is returned only after an
		// InterruptedException; parse and I/O errors return SWITCH_NETWORK instead.
		int taskState = 1;		
		
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_STATUS_DATASTATE), NetworkState.netStatus.toString());
		pushTaskManager.stopHttpPush();
		
		try {
			long nowTime = SystemClock.elapsedRealtime();	
			long initialDelay = this.mSocketTask.getHeartBeatActiveInteval();
			
			mSocketTask.setLastSocketActiveTime(nowTime);
			// The first heartbeat is due one interval after now; for example, an interval of 60000
			// with elapsedRealtime 1000 gives a first trigger time of 61000.
			mAlarmMgr.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, mSocketTask.getHeartBeatActiveInteval(), nowTime+initialDelay);
			
			Packet packet = null;
			// Anchor for the duration logged in finally; it is set before reading so that the
			// measured time covers the whole receive loop.
			mSocketTask.setDataStateAnchor(System.nanoTime());
			while (true) {	
				// Each iteration reads and parses one message; an IOException or
				// PushParseException leaves the loop through the catch blocks below.
				packet = BinMessageParser.parse(mSocketTask.getSocketMgr().readBinMessage());
				LogUtil.debug("socket->recv: " + packet);
				
				if (packet instanceof HeartBeatPacket) {//心跳回复
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
					dealHeartBeatPacket(packet);
				} 
				else if (packet instanceof PushMsgPacket) {//新通知消息（在线最新消息）
					dealPushMsgPacket(packet);
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());			
				} 
				else if (packet instanceof DisconnectPacket) {//断开连接
					// dealDisconnectPacket sets the next state to the connection state; its return
					// code is not used here.
					dealDisconnectPacket(packet);
				}
				else if(packet instanceof ClickMsgPacket){//点击反馈回复包
					dealClickMsgPacket(packet);
				}
				else if(packet instanceof ActionPacket){//控制指令包
					dealActionPacket(packet);
				}
			} 

		} catch (InterruptedException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), DataState.class.getName(),
					"request", e.getMessage());
			// There is no return here, so control reaches the final return of taskState after the
			// finally block runs.
			mSocketTask.setState(mSocketTask.getConnectionState());
			
		} catch (PushParseException e) {
			LogUtil.error("DataState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), DataState.class.getName(),
					"request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
					
		} catch (IOException e) {
			LogUtil.error("DataState IOExcption : "+e.getMessage());
			mLogMgr.writeIOExLog(e, "DataState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;	
			  
		} finally {
			//取消心跳Alarm
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			mSocketTask.cancleHBTimeOutTimer();
			if(mSocketTask.getSocketMgr()!=null)
			mSocketTask.getSocketMgr().shutDownConnection();

			// Milliseconds since the anchor set before the loop; the value is logged only when it
			// is strictly between STAT_TIME_MIN and STAT_TIME_MAX.
			long socketOfflineTime = (System.nanoTime()-mSocketTask.getDataStateAnchor())/1000000L;
		   	
			if(socketOfflineTime>Configration.STAT_TIME_MIN && socketOfflineTime<Configration.STAT_TIME_MAX){
	    		LogUtil.info("socket offline, duration= "+socketOfflineTime+"ms");
	    		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME), 
					NetworkState.netStatus.toString(), String.valueOf(socketOfflineTime));
	    	}
		}	

		return taskState;
	}
	
	/**
	 * 更新心跳间隔
	 * 
	 * @param mHeartBeatInterval
	 */
	public void updateHeartBeatInterval(long mHeartBeatInterval) {
		mSocketTask.setHeartBeatActiveInteval(mHeartBeatInterval);
	}

	/**
	 * 处理长连接服务器的控制指令
	 * 
	 * @param packet
	 * @throws IOException 
	 */
	private void dealActionPacket(Packet packet) throws IOException{
		ActionPacket rActionPacket = (ActionPacket)packet;
		// Types above 100 are not acted on here; type and value are wrapped in a ControlInfo and
		// queued to the service with the app id.
		if(rActionPacket.getType() > 100){
			LogUtil.debug("\u63a7\u5236\u6307\u4ee4\u5927\u4e8e100\uff0c\u900f\u4f20\u7ed9\u5ba2\u6237\u7aef\u5904\u7406");
			ControlInfo retInfo = new ControlInfo();
			retInfo.setType(rActionPacket.getType());
			retInfo.setValue(rActionPacket.getValue());
			ControlInfoServiceMsg msg = new ControlInfoServiceMsg();
			msg.setAppId(mPref.getAppid());
			msg.setControlInfo(retInfo);
			this.mSocketTask.getSinaPushService().insertMessage(msg);
		}
		else{
			// Among types up to 100, only type 1 is acted on; all others are dropped with no
			// reply.
			if(rActionPacket.getType()==1){
				int value = rActionPacket.getValue();
				mPref.setCommandLoggableFlag(value);
				// Reads the flag back after writing it so the reply reports whether the write
				// held.
				int result = mPref.getCommandLoggableFlag();
				LogUtil.verbose("setCommandLoggableFlag Result = "+result);
				// The feedback result is 0 when the stored flag equals the requested value and 1
				// otherwise; for example, requested 1 and read back 1 gives result 0.
				if(value == result){
					result = 0;
				}
				else{
					result = 1;
				}
				ActionFeedbackMessage sActionFeedbackMessage = new ActionFeedbackMessage(rActionPacket.getType(), value, result);
				try {
					BinMessage sbMessage = sActionFeedbackMessage.getBinMessage();
					this.mSocketTask.getSocketMgr().sendMessageOnly(sbMessage);
					LogUtil.debug("socket->send: " + sActionFeedbackMessage);
					
					// Logs the bytes sent in the feedback and the bytes received in the action
					// packet.
					this.mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), 
							"ActionMessage", 
							String.valueOf(sbMessage.getSize()), String.valueOf(rActionPacket.getSize()));
				} catch (IOException e) {
					throw e;
				}
				
			}
		}
		
	}
	
	/**
	 * 处理长连接服务器回复的心跳
	 * 
	 * @param hbPacket
	 */
	private void dealHeartBeatPacket(Packet hbPacket) {
		if (null != mSocketTask) {
			mSocketTask.dealHeartBeat((HeartBeatPacket) hbPacket);
		}
	}

	/**
	 * 处理长连接服务器主动推送的PushMsg
	 * 
	 * @param pushMsgPacket
	 * @throws IOException 
	 */
	private void dealPushMsgPacket(Packet pushMsgPacket) throws IOException{
		// 此指令由server主动给client发信 不需要recv
		PushMsgPacket pushMsg = (PushMsgPacket) pushMsgPacket;
		
		// The message is handed to the service before any feedback is sent, so a failed feedback
		// send does not undo delivery.
		this.mSocketTask.getSinaPushService().onPush(pushMsg);
		
		// Feedback is sent only when the packet's feedback field is exactly 1; the reply carries
		// the message id and the stored aid.
		if(1==pushMsg.getFeedBack()){
			PushFeedBackMessage pushFeedBackMessage = new PushFeedBackMessage(
					String.valueOf(pushMsg.getMsgID()), mPref.getAid());
			
			try {
				BinMessage binMessage = pushFeedBackMessage.getBinMessage();
				this.mSocketTask.getSocketMgr().sendMessageOnly(binMessage);
				LogUtil.debug("socket->send: " + pushFeedBackMessage);
				if (null != pushMsgPacket) {
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_RECV_PUSH),
									pushMsg.getMsgID(), 
									mPref.getAid(),
									String.valueOf(binMessage.getSize()),
									String.valueOf(pushMsgPacket.getSize()));
				}
				
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Waits closeWait seconds, closes the socket, cancels the heartbeat alarm and logs the packet.
	 * A reconnectWait of -1 then returns SWITCH_DISCONNECT at once; any other value sleeps that
	 * many seconds (for example, 5 gives 5000 ms) and returns SWITCH_NORMAL. Both branches set the
	 * next state to the connection state. An interrupt during either sleep propagates to request.
	 */
	private int dealDisconnectPacket(Packet packet) throws InterruptedException{
		try {
			DisconnectPacket disconnectPacket = (DisconnectPacket)packet;
			int waitSecond = disconnectPacket.getCloseWait();
			int reconnectWait = disconnectPacket.getReconnectWait();
			
			// Seconds are converted to milliseconds in int arithmetic; the receive loop is blocked
			// for the whole wait.
			Thread.sleep(waitSecond*1000);//需要手动Thread.sleep 真正的下线等待是在此完成的
			this.mSocketTask.getSocketMgr().shutDownConnection();
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);//关闭心跳Alarm
			
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_DISCONNECT_PACKET), 
					String.valueOf(disconnectPacket.getReason()),
					String.valueOf(disconnectPacket.getCloseWait()),
					String.valueOf(disconnectPacket.getReconnectWait()));
			
			if(-1==reconnectWait){
				mSocketTask.setState(mSocketTask.getConnectionState());
				return SocketPushTask.SWITCH_DISCONNECT;
			}else{
				Thread.sleep(reconnectWait*1000);
				mSocketTask.setState(mSocketTask.getConnectionState());
				return SocketPushTask.SWITCH_NORMAL;
			}
		} catch (InterruptedException e) {
			throw e;
		}		
	}
	
	/**
	 * Result 0 drops the matching pending click feedback. Result 1 removes it and passes it to
	 * sendClickFeedBack again. Other results, or a message id that is not in the map, change
	 * nothing.
	 */
	private void dealClickMsgPacket(Packet clickMsgPacket){
		ClickMsgPacket reClickMsgPacket = (ClickMsgPacket)clickMsgPacket;
		LogUtil.debug("ClickFeedBack received result : "+reClickMsgPacket.getResult());
		if(reClickMsgPacket.getResult()==0){
			if(mSocketTask.getClickFeedBackMessageHashMaps().containsKey(reClickMsgPacket.getMsgID())){
				mSocketTask.getClickFeedBackMessageHashMaps().remove(reClickMsgPacket.getMsgID());
				LogUtil.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
			}
		}else if(reClickMsgPacket.getResult()==1){
			if(mSocketTask.getClickFeedBackMessageHashMaps().containsKey(reClickMsgPacket.getMsgID())){
				ClickFeedBackMessage clickFeedBackMessage = mSocketTask.getClickFeedBackMessageHashMaps().get(reClickMsgPacket.getMsgID());
				mSocketTask.getClickFeedBackMessageHashMaps().remove(reClickMsgPacket.getMsgID());
				mSocketTask.sendClickFeedBack(clickFeedBackMessage);
			}
		}
	}
}
