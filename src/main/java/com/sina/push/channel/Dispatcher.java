package com.sina.push.channel;

import android.os.Bundle;

import com.sina.push.receiver.ReceiverListener;

/**
 * 
 * 不同Channel接收消息后分发消息接口
 * 
 */
public interface Dispatcher {

	/**
	 * 预处理来自不同channel的消息
	 * 
	 * @param what
	 *            接收到的消息类型
	 * @param bundle
	 *            Bundle数据
	 * @param listener
	 *            ReceiverListener
	 * @see com.sina.push.receiver.ReceiverListener
	 */
	public void dispatch(int what, Bundle bundle,
			ReceiverListener listener);

}
