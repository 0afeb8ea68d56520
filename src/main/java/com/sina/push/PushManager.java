/*
 * Process-wide singleton that turns the IPushMethod calls into commands for the push service. Each
 * command is an Intent whose action is "sina.push.action.service." plus the app id given to
 * openChannel. The channel code, the command code and any parameters go in as extras, and the
 * Intent starts the service. The static isInit flag gates close and refreshConnection.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;

import com.sina.push.channel.ChannelManager;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.UnsupportedEncodingException;

/**
 * 推送管理类，负责同SinaPushService交互，定义：<br/>
 * 开启、关闭、刷新三种启动类型的操作<br/>
 * 
 * @see PushConstant
 * 
 */
public class PushManager implements IPushMethod {
	// 消息类型
	public final static int MSG_TYPE_GET_AID = 1005;// 获取aid回执
	public final static int MSG_TYPE_MPS_PUSH_DATA = 1002;// 消息
	public final static int MSG_TYPE_MPS_PUSH_CONTROL = 1004;// mps通道操作回执
	public final static int MSG_TYPE_GET_GDID = 1001;// gdid回执

	public final static int ACTION_OPEN_CHANNEL = 1;// 开启推送回执
	private static PushManager manager;
	private Context mContext;
	private String appid;
	private static boolean isInit;
	private int channelCode = -1;// 通道编号

	private PushManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Only the first caller's Context is kept; later calls get the same instance whatever context
	 * they pass.
	 */
	public synchronized static PushManager getInstance(Context context) {
		if (manager == null) {
			manager = new PushManager(context);
		}
		return manager;
	}


	/**
	 * 初始化MPS长连接
	 * 
	 * @param params
	 *            appid、wm、from
	 */
	@Override
	public void openChannel(String... params) {
		isInit = true;
		// 检查参数是否满足要求
		if (params != null && params.length == 3) {
			// params holds appid, wm and from in that order; only appid is kept here, and the
			// whole array is forwarded as key.command.params.
			this.appid = params[0];
		} else {
			return;
		}

		this.channelCode = 0;

		if (channelCode != -1) {
			sendCommand(mContext, 0, ChannelManager.CMD_SWITCH_CHANNEL, params);
		}
	}

	@Override
	public void close() {
		LogUtil.info("PushManager.close current channel!");
		if (isInit) {
			isInit = false;
			sendCommand(mContext, channelCode, MPSChannel.CMD_STOP);
		}
	}

	/**
	 * 刷新长连接地址等信息操作
	 */
	@Override
	public void refreshConnection() {
		LogUtil.info("refresh Socket Connection");
		// 检查是否初始化
		if (isInit) {
			sendCommand(mContext, 0, MPSChannel.CMD_REFRESH_CONNECTION);
		} else {
			LogUtil.warning("channel don't open");
		}
	}

	/**
	 * 发送命令操作
	 */
	private void sendCommand(Context context, int channelCode, int cmdCode, String... cmdParams) {
		LogUtil.info("sendCmd--->[channel=" + channelCode + ",cmdcode=" + cmdCode + ",params="
				+ SinaPushUtil.getFormatStrings(cmdParams) + "]");
		// appid stays null until openChannel accepts its parameters, and in that case the action
		// string ends in "null".
		String actionString = "sina.push.action.service." + this.appid;

		Intent intent = new Intent(actionString);

		intent.putExtra("key.command.channel", channelCode);

		intent.putExtra("key.command", cmdCode);

		if (cmdParams != null && cmdParams.length > 0) {
			// One parameter goes under key.command.param as a String, two or more under
			// key.command.params as a String[], and none adds no parameter extra.
			if (cmdParams.length == 1) {
				intent.putExtra("key.command.param", cmdParams[0]);
			} else {
				intent.putExtra("key.command.params", cmdParams);
			}
		}
		context.startService(intent);
	}

	private void sendCommand(Context context, int channelCode, int cmdCode, byte[] paramsBytes) {
		String command = "";

		try {
			// UTF-8 is a charset every Java platform supports, so the catch is not expected to
			// run.
			command = new String(paramsBytes, "utf-8");
			sendCommand(context, channelCode, cmdCode, command);
		} catch (UnsupportedEncodingException e) {
			LogUtil.error("Parse parameter: [" + command + "] error!");
		}

	}

}
