package com.sina.push.channel;

import android.content.Context;

import com.sina.push.mps.MPSChannel;

/**
 * 
 * 推送channel工厂类，通过不同的编号创建相应的推送实现类（现阶段提供MPS实现）
 * 
 */
public class ChannelFactoty {
	/**
	 * 创建相应Channel接口实现
	 * @param context	Context
	 * @param channelCode	Channel Code
	 * @return	Channel接口实现类，不支持的编号返回null
	 */
	public static Channel create(Context context, int channelCode) {
		// Only code 0 yields a channel; callers get null for anything else.
		Channel channel = null;
		switch (channelCode) {
			case 0:
				channel = new MPSChannel(context);
				break;

			default:
				break;
		}

		return channel;
	}

}
