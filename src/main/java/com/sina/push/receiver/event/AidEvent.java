/*
 * Event carrying an aid string, typed with PushManager's get-aid message code.
 */
package com.sina.push.receiver.event;

import com.sina.push.PushManager;

public class AidEvent extends IEvent<String>{

    private String aid;
	
	public AidEvent(String aid){
		this.aid = aid;
		this.setType(PushManager.MSG_TYPE_GET_AID);
	}

	@Override
	public String getPayload() {
		return aid;
	}
}
