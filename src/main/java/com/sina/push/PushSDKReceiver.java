/*
 * Reacts to connectivity and boot broadcasts. Connectivity changes always refresh NetworkState,
 * and when push is enabled in preferences each event is forwarded to the service as a delayed
 * command.
 */
package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sina.push.channel.ChannelManager;
import com.sina.push.connection.ServiceUtil;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class PushSDKReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return ;
		}
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Runs before the enabled check, so network state stays current even while push is
			// disabled.
			NetworkState.check(context);
		}
		
		if (PreferenceUtil.getInstance(context).isPushServiceEnabled()) {
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 获取连接并连接服务器
				LogUtil.debug("NetWork Changed.");
				ServiceUtil.startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED);
			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

				// 开机启动
				LogUtil.debug("Boot Completed.");
				ServiceUtil.startServiceDelayed(context, ChannelManager.CMD_BOOT_COMPLETE);
			}
		}
	}
}
