/*
 * Maps a channel code to its Dispatcher: 0 gives an MPSDispatcher bound to the context, and any
 * other code gives null, which callers must handle.
 */
package com.sina.push.channel;

import android.content.Context;

import com.sina.push.mps.MPSDispatcher;

/**
 * 
 * Channel实现消息分发工厂类，现阶段仅提供MPS的Dispatcher
 * 
 */
public class DispatcherFactory {

	public static Dispatcher create(Context context, int channelCode) {
		Dispatcher dispatcher = null;
		switch (channelCode) {
		case 0:
			dispatcher = new MPSDispatcher(context);
			break;

		default:
			break;
		}
		return dispatcher;
	}
}
