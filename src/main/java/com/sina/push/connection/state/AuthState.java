/*
 * Runs one authentication round trip as a state of the socket push task. It opens a short-lived
 * socket to the auth server and port held by the task, sends an auth message built from stored
 * preference values, and parses the single reply. The parsed reply goes to the task's
 * dealAuthResult, whose return code becomes this state's result. On a parse or I/O failure the
 * task is sent back to its connection state and SWITCH_NETWORK is returned.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.AuthMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 长连接服务器认证请求对应的状态
 * 
 */
public class AuthState implements IPushState {

	private SocketPushTask mSocketTask;

	/*
	 * 用于获取认证所必需的信息
	 */
	private PreferenceUtil mPref;

	private PushLogMgr mLogMgr;

	/**
	 * 构造方法 用于初始化所需的PushTask实例、Preference对象 、PushLogMgr实例
	 */
	public AuthState(SocketPushTask task) {
		super();
		this.mSocketTask = task;
		this.mPref = mSocketTask.getPrefUtil();
		this.mLogMgr = mSocketTask.getLogMgr();
	}

	/**
	 * 与长连接服务器通信 从而确定是否需要再次认证
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.AuthState");

		// Default result if anything below throws before dealAuthResult is reached.
		int taskState = SocketPushTask.SWITCH_NETWORK;
		SocketManager socketManager = null;
		try {

			socketManager = new SocketManager(mSocketTask.getAuthServer(),
					mSocketTask.getAuthPort(), mSocketTask.getSinaPushService());
			AuthMessage authMessage = new AuthMessage(mPref.getAid(),
					mPref.getGdid(), mPref.getClient_ua(), "", Integer.parseInt(mPref.getAppid()), "", 1, 0);
			BinMessage binMessage = authMessage.getBinMessage();
			binMessage = socketManager.sendMessageWithResponse(binMessage);
			LogUtil.debug("socket->send: " + authMessage);
			socketManager.shutDownConnection();

			Packet packet = BinMessageParser.parse(binMessage);
			LogUtil.debug("socket->recv: " + packet);
			// The cast requires the reply to parse to an AuthPacket; any other packet type throws
			// ClassCastException here.
			taskState = mSocketTask.dealAuthResult((AuthPacket) packet);
		} catch (PushParseException e) {
			LogUtil.error("AuthState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), AuthState.class.getName(), "request",
					e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			taskState = SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "AuthState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			taskState = SocketPushTask.SWITCH_NETWORK;
		} finally {
			// Closes the socket on every exit path, including when an exception is thrown before
			// the shutdown call in the try block.
			if(socketManager!=null)
				socketManager.shutDownConnection();
		}
		return taskState;
	}
}
