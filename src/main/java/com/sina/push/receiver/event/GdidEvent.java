/*
 * Event carrying a gdid string, typed with PushManager's get-gdid message code.
 */
package com.sina.push.receiver.event;

import com.sina.push.PushManager;

public class GdidEvent extends IEvent<String>{

    private String gdid;
	
    @Override
	public String getPayload() {
		return gdid;
	}
	
	public GdidEvent(String gdid){
		this.gdid = gdid;
		this.setType(PushManager.MSG_TYPE_GET_GDID);
	}
}
