/*
 * Event wrapping an ActionResult; the constructor always gives it PushManager's open-channel
 * action type.
 */
package com.sina.push.receiver.event;

import com.sina.push.PushManager;
import com.sina.push.model.ActionResult;

public class ActionEvent extends IEvent<ActionResult>{

    private ActionResult result;
	
	public ActionEvent(ActionResult result){
		this.result = result;
		this.setType(PushManager.ACTION_OPEN_CHANNEL);
	}

	@Override
	public ActionResult getPayload() {
		return result;
	}
    
}
