/*
 * Converts service messages carried in a Bundle into receiver events. Push data becomes a
 * PacketEvent and control info becomes a ControlInfoEvent, and each is handed to the given
 * listener. Other message types are ignored, and the Context passed to the constructor is not
 * kept.
 */
package com.sina.push.mps;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.channel.Dispatcher;
import com.sina.push.model.ControlInfo;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.ControlInfoEvent;
import com.sina.push.receiver.event.PacketEvent;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.utils.LogUtil;

public class MPSDispatcher implements Dispatcher {		

	public MPSDispatcher(Context context) {
		
	}

	@Override
	public void dispatch(int msgType, Bundle bundle, ReceiverListener listener) {
		LogUtil.debug("MPSDispatcher.dispatch message[type=" + msgType + "]");
		switch (msgType) {		
		case MPSChannel.MSG_TYPE_ON_PUSH_DATA:
			try {
				PushDataServiceMsg serviceMsg = new PushDataServiceMsg();
				// Parses the Bundle into a PushDataServiceMsg whose payload packet is both logged
				// and wrapped. A null packet or MPS throws and is caught below.
				serviceMsg.parserFromBundle(bundle);
				PushDataPacket pdPacket = serviceMsg.getPayload();
				MPS pushData = pdPacket.getMPS();
				
				LogUtil.info("ServiceReceiver ON_PUSH_DATA: "+ pdPacket.getAppID() + "  " + pushData.getDesc());
				listener.onReceiveEvent(new PacketEvent(pdPacket));
			} catch (Exception e) {
				// Any failure, including a malformed bundle, is logged by its message only, and
				// the event is not delivered.
				LogUtil.error(e.getMessage());
			}
			break;
		case MPSChannel.MSG_TYPE_ON_PUSH_CONTROL_INFO:
			try {
				ControlInfoServiceMsg serviceMsg = new ControlInfoServiceMsg();
				serviceMsg.parserFromBundle(bundle);
				ControlInfo info = serviceMsg.getControlInfo();																	
				LogUtil.info("ServiceReceiver ON_PUSH_Contrlo_Info: "+ info.getType() + "  " + info.getValue());
				listener.onReceiveEvent(new ControlInfoEvent(info));
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}	
			break;		
		}
	}
}
