/*
 * Logs in to the gateway that the connection state stored on the task. It creates a SocketManager
 * for that gateway and stores it on the task, so the data state reads from this same connection.
 * It then sends one login message and parses the reply. A result of 0 moves the task to its data
 * state and logs the login time and byte counts. Any other result, or an unknown host, parse or
 * I/O failure, sends the task back to its connection state with a matching error code.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.LoginMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * 长连接服务器登录请求对应的状态
 * 
 */
public class LoginState implements IPushState {

	/*
	 * 所属任务
	 */
	private SocketPushTask mSocketPushTask;

	/*
	 * 用于获取登录所必需的信息
	 */
	private PreferenceUtil mPref;
	

	private EventRecord loginRecord;

	/**
	 * 构造方法 用于初始化所需的PushTask实例、Preference对象
	 */
	public LoginState(SocketPushTask task) {
		super();
		this.mSocketPushTask = task;
		this.mPref = mSocketPushTask.getPrefUtil();
		
		this.loginRecord = new EventRecord();
	}

	/**
	 * 与长连接服务器通信 从而登录注册
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.LoginState");
		// Stays SWITCH_NORMAL only when the login result is 0.
		int taskState = SocketPushTask.SWITCH_NORMAL;
		loginRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_LOGIN));
		long startTime = System.nanoTime();
		try {
			// The socket is not closed in this method; DataState reads from this connection and
			// closes it in its finally block.
			mSocketPushTask.setSocketMgr(new SocketManager(mSocketPushTask
					.getGateway(), mSocketPushTask.getGatewayPort(),
					mSocketPushTask.getSinaPushService()));
			
			String gatewayId = mPref.getGateWay_ID();
			
			LoginMessage loginMessage = new LoginMessage(
					gatewayId, Integer.parseInt(mPref.getAppid()),
					mPref.getAid(), 0);
			
			LogUtil.debug("socket->send: " + loginMessage);
			BinMessage binMessage = loginMessage.getBinMessage();
			
			// The upload size is taken before binMessage is replaced by the reply.
			loginRecord.setUpdata(binMessage.getSize());
			binMessage = mSocketPushTask.getSocketMgr().sendMessageWithResponse(
					binMessage);			
			loginRecord.setDowndata(binMessage.getSize());
			Packet packet = BinMessageParser.parse(binMessage);
			LogUtil.debug("socket->recv: " + packet);
			// The cast requires the reply to parse to a LoginPacket; another packet type throws
			// ClassCastException, which none of the catch blocks here handle.
			if (((LoginPacket) packet).getResult() == 0) {
				mSocketPushTask.setState(mSocketPushTask.getDataState());

				// Converts elapsed nanoseconds to milliseconds; for example, 120,000,000 ns gives
				// 120.
				loginRecord.setTime((System.nanoTime()-startTime)/1000000L);
				mSocketPushTask.getLogMgr().
					writeLog(loginRecord.getName(), 
							mPref.getAid(),
							NetworkState.netStatus.toString(),
							String.valueOf(loginRecord.getTime()), 
							String.valueOf(loginRecord.getUpdata()), 
							String.valueOf(loginRecord.getDowndata()));
			} else {
				mSocketPushTask.setState(mSocketPushTask.getConnectionState());
				taskState = SocketPushTask.SWITCH_APIERR;
			}
			
		} catch (UnknownHostException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			taskState = SocketPushTask.SWITCH_LOCALERR;
		} catch (PushParseException e) {
			LogUtil.error("LoginState: msg purse Error");
			mSocketPushTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), LoginState.class.getName(),
					"request", e.getMessage());
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			taskState = SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			taskState = SocketPushTask.SWITCH_NETWORK;
		}
		return taskState;
	}
}
