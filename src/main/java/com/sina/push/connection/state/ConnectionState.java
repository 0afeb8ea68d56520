/*
 * Opens a socket to the connect endpoint, trying each address in mConnDNS in turn, then sends one
 * connect message built from stored preferences and routes the task by the reply. A ConnectPacket
 * with result 0 stores the returned server address either as the auth server (needAuth 1, next
 * state AuthState) or as the gateway (needAuth 0, next state LoginState). A non-zero result keeps
 * the task in this state with SWITCH_APIERR. An AuthPacket reply is passed to dealAuthResult, and
 * its elapsed time and byte counts are logged.
 */
package com.sina.push.connection.state;

import com.sina.push.PushConstant;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

/**
 * 连接长连接服务器的任务对应的状态
 * 
 */
public class ConnectionState implements IPushState {

	// 默认尝试创建连接的次数
	private int mRetryNum = 3;
	// 创建Socket连接的目标DNS
	private String mDNS = "203.0.113.10";
	// 存放创建Socket连接时连接到的DNS队列
	private String[] mConnDNS = { "203.0.113.10","203.0.113.10","203.0.113.10"};
	private SocketPushTask mSocketTask;
	
	/**
	 * Collects the name, elapsed time and upload and download sizes for the connection log entry;
	 * the same record is reused on every call to request.
	 */
	private EventRecord connRecord;

	/*
	 * 用于获取通信所必需的信息
	 */
	private PreferenceUtil mPref;

	/*
	 * 日志记录器
	 */
	private PushLogMgr mLogMgr;

	/**
	 * 构造方法 用于初始化所需的PushTask实例、Preference对象 、 日志记录器实例
	 */
	public ConnectionState(SocketPushTask task) {
		super();
		this.mSocketTask = task;
		this.mPref = mSocketTask.getPrefUtil();
		this.mLogMgr = mSocketTask.getLogMgr();
		// The retry count follows the address list, so with three entries at most three socket
		// attempts are made and the initial value 3 is overwritten.
		this.mRetryNum = mConnDNS.length;
		this.connRecord = new EventRecord();
	}

	/**
	 * 尝试连接长连接服务器 
	 * 连接成功则根据返回进入认证或登录状态
	 * 连接失败则再次连接  连接次数耗尽则返回
	 */
	@Override
	public int request() {
		LogUtil.info("PushTask.ConnectionState");
		// Stays SWITCH_LOCALERR only when the reply is neither a ConnectPacket nor an AuthPacket.
		int taskState = SocketPushTask.SWITCH_LOCALERR;

		connRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_CONN));
		long startTime = System.nanoTime();
		SocketManager socketManager = null; 
		for (int i = 0; i < mRetryNum; i++) {
			try {
				// Attempt i uses address i; the first SocketManager that is created without an
				// exception ends the loop.
				mDNS = mConnDNS[i];
				socketManager = new SocketManager(mDNS, PushConstant.CONNECT_PORT,
						mSocketTask.getSinaPushService());
				break;
			} catch (IOException e) {
				LogUtil.error("Conn IOException:"+e.getMessage());
				mLogMgr.writeIOExLog(e, "ConnectionState");
				// Earlier failures move on to the next address; only a failure on the last one
				// returns SWITCH_NETWORK, without sending anything.
				if(i<mRetryNum-1)continue;
				return SocketPushTask.SWITCH_NETWORK;
			}
		}
		try {
			String gatewayId = mPref.getGateWay_ID();
			ConnectMessage connectMessage = new ConnectMessage(
					mPref.getAid(), gatewayId, mPref.getClient_ua(),
					Integer.parseInt(mPref.getAppid()), mPref.getGsid(), mPref.getUid(), "", 0);
			BinMessage binMessage = connectMessage.getBinMessage();
			// The upload size is recorded before sending because binMessage is then replaced by
			// the reply.
			connRecord.setUpdata(binMessage.getSize());

			binMessage = socketManager.sendMessageWithResponse(binMessage);

			LogUtil.debug("socket->send: " + connectMessage);
			socketManager.shutDownConnection();
			
			connRecord.setDowndata(binMessage.getSize());

			Packet packet = BinMessageParser.parse(binMessage);
			LogUtil.debug("socket->recv: " + packet);

			if (packet instanceof ConnectPacket) {
				ConnectPacket connectPacket = (ConnectPacket) packet;
				if (connectPacket.getResult() == 0) {

					// If needAuth is neither 1 nor 0, no next state is set, but SWITCH_NORMAL is
					// still returned.
					if (1 == connectPacket.getNeedAuth()) {
						mSocketTask.setAuthServer(connectPacket.getServerIp());
						mSocketTask
								.setAuthPort(connectPacket.getServerPort());
						mSocketTask.setState(mSocketTask.getAuthState());

					} else if (0 == connectPacket.getNeedAuth()) {
						mSocketTask.setGateway(connectPacket.getServerIp());
						mSocketTask.setGatewayPort(connectPacket
								.getServerPort());
						mSocketTask.setState(mSocketTask.getLoginState());
					}
					taskState = SocketPushTask.SWITCH_NORMAL;

				} else {
					this.mSocketTask.setState(this.mSocketTask
							.getConnectionState());
					taskState = SocketPushTask.SWITCH_APIERR;
				}
			} 
			else if(packet instanceof AuthPacket){
				AuthPacket authPacket = (AuthPacket) packet;
				taskState = mSocketTask.dealAuthResult(authPacket);
				
				// Converts nanoseconds to milliseconds; for example, 250,000,000 ns gives 250.
				connRecord.setTime((System.nanoTime()-startTime)/1000000L);
				mLogMgr.writeLog(connRecord.getName(), mPref.getAid(),
						NetworkState.netStatus.toString(),
						String.valueOf(connRecord.getTime()), 
						String.valueOf(connRecord.getUpdata()), 
						String.valueOf(connRecord.getDowndata()));
				
			}else{
				this.mSocketTask.setState(this.mSocketTask.getConnectionState());
			}
		} catch (PushParseException e) {
			LogUtil.error("CoonnetionState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), ConnectionState.class.getName(),
					"request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			taskState = SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "ConnectionState");
			LogUtil.error("Conn IOExcption : " + e.getMessage());
			taskState = SocketPushTask.SWITCH_NETWORK;
		}
		 finally{
				
				if(socketManager!=null)
					socketManager.shutDownConnection();
				  
		}
		return taskState;
	}
}
