/*
 * Routes messages from the push service to a ReceiverListener. AID messages become AidEvent
 * callbacks, and open-channel results become ActionEvent callbacks, after which the dispatcher
 * switches to the channel type named in the result's extra. All other message types go to the
 * current Dispatcher, which starts as the code 0 dispatcher.
 */
package com.sina.push.channel;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.PushManager;
import com.sina.push.model.ActionResult;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.ActionEvent;
import com.sina.push.receiver.event.AidEvent;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.utils.LogUtil;

/**
 * 
 * SinaPushService与接口回调ReceiverListener桥梁：<br/>
 * 对于不同Channel接收到的消息进行预处理<br/>
 * 之后统一交给ReceiverListener输出
 * 
 */
public class MessageDispatcher {

	private Context mContext;
	private int channelType = 0;

	private Dispatcher dispatcher;

	public MessageDispatcher(Context context) {
		// Starts on code 0, matching the initial channelType, so switchDispatcher skips a result
		// that names 0.
		dispatcher = DispatcherFactory.create(context, 0);
	}

	/**
	 * 消息分发
	 * 
	 * @param what	消息类型
	 * @param bundle	数据Bundle
	 * @param listener	接口回调，ReceiverListener
	 */
	public void onDispatchMessage(int what, Bundle bundle,
			ReceiverListener listener) {
		LogUtil.debug("MessageDispatcher.onDispatch message[type=" + what + "]");
		if (PushManager.MSG_TYPE_GET_AID == what) {
			// Any failure while reading the AID is logged and dropped, and the listener gets no
			// event.
			try {
				AidServiceMsg msg = new AidServiceMsg();
				msg.parserFromBundle(bundle);
				String aid = msg.getAid();
				LogUtil.info("ServiceReceiver GET_AID: " + aid);
				AidEvent aidEvent = new AidEvent(aid);
				listener.onReceiveEvent(aidEvent);
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}
		} else if (PushManager.ACTION_OPEN_CHANNEL == what) {
			ActionRltServiceMsg msg = new ActionRltServiceMsg();
			msg.parserFromBundle(bundle);
			ActionResult result = msg.getResult();
			LogUtil.info("ServiceReceiver ACITON_RESULT: " + result);
			ActionEvent event = new ActionEvent(result);
			listener.onReceiveActionEvent(event);
			// Runs after the listener is notified; the extra is the channel type that
			// ChannelManager wrote as text.
			switchDispatcher(result.getExtra());
		} else {
			dispatcher.dispatch(what, bundle, listener);
		}
	}

	private void switchDispatcher(String channelType) {
		try {
			// A null or non-numeric extra throws NumberFormatException, which the empty catch
			// swallows, so the dispatcher stays unchanged.
			int channelCode = Integer.parseInt(channelType);
			if(this.channelType == channelCode){
				return;
			}
			// mContext is never assigned, so the factory gets a null Context; an unsupported code
			// has no dispatcher and keeps the current one.
			Dispatcher next = DispatcherFactory.create(mContext, channelCode);
			if (next == null) {
				return;
			}
			LogUtil.info("switch Dispatcher: "
					+ this.channelType
					+ " to " + channelCode);
			
			this.channelType = channelCode;
			dispatcher = next;
		} catch (Exception e) {
		}
	}
}
