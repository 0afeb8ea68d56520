/*
 * Event delivering a PushDataPacket; its type is fixed to PushManager's push-data code, so
 * listeners can tell it apart from the other events.
 */
package com.sina.push.receiver.event;

import com.sina.push.PushManager;
import com.sina.push.response.PushDataPacket;

public class PacketEvent extends IEvent<PushDataPacket>{

	private PushDataPacket packet;
	
	public PacketEvent(PushDataPacket packet){
	    this.packet = packet;
	    this.setType(PushManager.MSG_TYPE_MPS_PUSH_DATA);
	}

    @Override
    public PushDataPacket getPayload() {
        return packet;
    }
}
