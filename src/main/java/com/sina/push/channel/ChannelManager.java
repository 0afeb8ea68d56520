/*
 * Owned by the push service, it routes each incoming Command by code and keeps the current
 * Channel. A switch-channel command stores the app id, wm and from, creates the channel through
 * ChannelFactoty, initializes it and queues an ActionRltServiceMsg with the outcome. A gdid
 * refresh starts a GdidRegister. Other codes go to the current channel, which is first built from
 * the stored channel type when needed. currentChannel stays null until initChannel or a successful
 * switch, and closeChannel and sendUploadMessageViaMPS need it set.
 */
package com.sina.push.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.sina.push.GdidRegister;
import com.sina.push.PushManager;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.List;

/**
 * 
 * 推送channel管理类，负责管理、保持一份<b>当前</b>Channel Code，负责启动、关闭、刷新channel<br/>
 * 同时也包含启动、关闭channel的工具方法<br/>
 * 
 */
public class ChannelManager {
	public static final int CMD_SWITCH_CHANNEL = 2;
	public static final int CMD_GET_GDID = 3;
	public static final int CMD_REFRESH_GDID = 4;
	public static final int CMD_BOOT_COMPLETE = 5;
	public static final int CMD_CONNECTIVITY_CHANGED = 6;
	public static final int CMD_SEND_UPLOAD_DATA = 7;

	private SinaPushService mService;
	private Channel currentChannel;
	private int channelType = 0;
	private PreferenceUtil mPref;


	public ChannelManager(SinaPushService service) {
		this.mService = service;//服务
		mPref = PreferenceUtil.getInstance(mService);
	}

	/**
	 * 获得当前Channel的编号
	 * 
	 * @return	int	Channel Code，未运行时为-1
	 */
	public int getRunningChannel() {//MPS running
		// Reports 0 only when a service of this process runs in the package's ":remote" process
		// and the is-running alarm is registered. Every other case gives -1, including no match
		// among the first 1000 services.
		ActivityManager am = (ActivityManager)mService.getSystemService(Context.ACTIVITY_SERVICE); //活动管理器
		List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(1000);// 得到所有正在运行的服务
		for (ActivityManager.RunningServiceInfo info : infos) { //遍历服务
			if (info.pid == android.os.Process.myPid()) { //判断服务id与进程id
				// is service & is remote process.
				String remoteProcess = mService.getPackageName() + ":remote";
				if (remoteProcess.equals(info.process)) {
					if (mService.getPushAlarmManager().containAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING)) {
						return 0;
					}
				}
			}

		}
		return -1;
	}

	/**
	 * 初始化Channel
	 */
	public void initChannel() {
		// The stored type must be one ChannelFactoty supports (only 0 there), because the created
		// channel is used without a null check.
		this.channelType = mPref.getPushChannelType();// 更新通道类型
		LogUtil.info("ChannelManager.initChannel=" + channelType);
		currentChannel = ChannelFactoty.create(mService, channelType);// 初始化渠道：如果是mps则实例化mps渠道实例service
		currentChannel.init();
	}

	/**
	 * 关闭当前channel
	 */
	public void closeChannel() {
		LogUtil.info("ChannelManager.closeChannel=" + channelType);
		currentChannel.close();
	}

	/**
	 * 执行channel操作
	 * 
	 * @param command	Command
	 */
	public void onChannelOperation(Command command) {
		if (command == null) {
			return;
		}
		switch (command.getCmdCode()) {
			case MPSChannel.CMD_SWITCH_USER://切换用户
				onSwitchUser(command);
				break;
			case CMD_SWITCH_CHANNEL:
				execSwitchChannel(command);
				break;
			case CMD_REFRESH_GDID:
				onRegisterGdid(command);
				break;
			case CMD_BOOT_COMPLETE:
			case CMD_CONNECTIVITY_CHANGED:

				//尚无channel则初始化，否则交给当前channel处理
				if (currentChannel == null) {
					initChannel();
				} else {
					currentChannel.operate(command);
				}
				break;
			default:
				// For any other code the live service state is checked first; when nothing is
				// running the channel is rebuilt from preferences, replacing currentChannel,
				// before the command is passed on.
				int channelRunning = getRunningChannel();//cmd是别的
				if (channelRunning == -1){ //MPS服务未运行
					initChannel();
				} 
				if (currentChannel != null)	//操作
					currentChannel.operate(command);
		}

	}

	private void execSwitchChannel(Command command) {
		ActionResult actionResult = new ActionResult();
		ActionRltServiceMsg msg = new ActionRltServiceMsg();
		msg.setType(PushManager.ACTION_OPEN_CHANNEL);
		actionResult.setAction("openChannel");
		
		int currentChannelType = command.getChannelCode();
		int runningChannel = getRunningChannel();
		LogUtil.info("current running Channel=" + runningChannel);
		// The extra carries the requested type as text; MessageDispatcher parses it to pick its
		// dispatcher.
		actionResult.setExtra(String.valueOf(currentChannelType));
		
		// Example: with 0 running and 0 requested, the answer is "switchChannel" with code 1 and
		// the channel is left untouched; when nothing runs, the action stays "openChannel".
		if(runningChannel != -1 ){//MPS正在运行
			actionResult.setAction("switchChannel");
			if(currentChannelType == runningChannel){//请求的channel已在运行
				LogUtil.warning("Channel[type="+currentChannelType+"] already exists!");
				actionResult.setResultCode(1);
				msg.setResult(actionResult);
				msg.setAppId(mPref.getAppid());
				this.mService.insertMessage(msg);
				return;
			}
			if(currentChannel != null){//MPS正在运行,就关闭
				currentChannel.close();	//关闭了
			}		
		}
		String[] params = command.getParams();//保存参数
		LogUtil.debug("ChannelManager.onChannelOperation:[cmdCode="+command.getCmdCode()+",params="+SinaPushUtil.getFormatStrings(params)+"]");
		// Result code 0 marks a failure, and 1 marks success or an already running channel; a
		// reason is set only on failures.
		if (params == null || params.length != 3) {//参数个数错误
			LogUtil.error("switch Channel params error:" + SinaPushUtil.getFormatStrings(params));
			actionResult.setResultCode(0);
			actionResult.setReason("switch Channel params error:"+SinaPushUtil.getFormatStrings(params));
			msg.setResult(actionResult);
			msg.setAppId(mPref.getAppid());
			this.mService.insertMessage(msg);
			
			return;
		}
		LogUtil.initTag(params[0]);
		
		mPref.setAppid(params[0]);
		// Matches the action PushManager builds from the same app id, so later commands reach this
		// service.
		mPref.setServiceAction("sina.push.action.service." + params[0]);
		mService.getServiceInfo().setAppId(params[0]);
		// The app id is also stored as the channel id, which onRegisterGdid passes to GdidRegister
		// as its app id.
		mPref.setChannelId(params[0]);

		mPref.setWM(params[1]);
		mPref.setFrom(params[2]);
		currentChannel = ChannelFactoty.create(mService, currentChannelType);//实例化了channel：service
		if (currentChannel != null) {
			// The requested type is stored only once its parameters are valid and a channel exists
			// for it.
			mPref.setPushChannelType(currentChannelType);//保存channelCode
			mPref.refreshGdid(command.getChannelCode());
			currentChannel.init();
			actionResult.setResultCode(1);
		} else {
			actionResult.setResultCode(0);
			actionResult.setReason("Not supported channel: "+currentChannelType);
		}
		msg.setResult(actionResult);
		msg.setAppId(mPref.getAppid());
		this.mService.insertMessage(msg);
	}

	
	private void onRegisterGdid(Command command) {
		LogUtil.debug("ChannelManager.onChannelOperation:[channelCode="
				+ command.getChannelCode() + ",cmdCode="
				+ command.getCmdCode() + "]");
		// Does nothing without a stored token; otherwise the stored gdid is cleared and then a new
		// registration thread starts, one per command.
		String token = mPref.getToken();
		if(!TextUtils.isEmpty(token)){
			mPref.setGdid("");
			new GdidRegister(mService, token, mPref.getChannelId()).request();
		}
	}
	
	private void onSwitchUser(Command command) {
		String[] params = command.getParams();
		LogUtil.debug("mpschannel.operate:" + "cmdParams="
				+ SinaPushUtil.getFormatStrings(params));
		// gsid and uid are stored only when exactly two parameters arrive; the command reaches the
		// current channel either way.
		if (params != null && params.length == 2) {
			mPref.setGsid(params[0]);
			mPref.setUid(params[1]);
		}
		if (currentChannel != null) {
			currentChannel.operate(command);
		}
	}
	public void sendUploadMessageViaMPS(UploadMessage message) {
		Command command = new Command();
		// Always targets channel code 0 and needs currentChannel to be set.
		command.setChannelCode(0);
		command.setCmdCode(CMD_SEND_UPLOAD_DATA);
		command.setExtra(message);
		currentChannel.operate(command);
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public Channel getChannel() {
		return this.currentChannel;
	}

	public void setChannel(Channel channel) {
		this.currentChannel = channel;
	}
}
