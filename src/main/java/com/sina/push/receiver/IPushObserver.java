/*
 * Callback pair for pushed events and for action results.
 */
package com.sina.push.receiver;

import com.sina.push.receiver.event.IEvent;

public interface IPushObserver {

    public void onPush(IEvent<?> event);

    public void onActionResult(IEvent<?> event);
    
}
