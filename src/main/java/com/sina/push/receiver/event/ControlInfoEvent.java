/*
 * Event wrapping a ControlInfo; the constructor fixes its type to PushManager's push-control
 * message code.
 */
package com.sina.push.receiver.event;

import com.sina.push.PushManager;
import com.sina.push.model.ControlInfo;

public class ControlInfoEvent extends IEvent<ControlInfo>{

    private ControlInfo controlInfo;
	
	public ControlInfoEvent(ControlInfo controlInfo){
		this.controlInfo = controlInfo;
		this.setType(PushManager.MSG_TYPE_MPS_PUSH_CONTROL);
	}

	@Override
	public ControlInfo getPayload() {
		return controlInfo;
	}
}
