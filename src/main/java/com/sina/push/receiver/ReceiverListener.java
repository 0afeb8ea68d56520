/*
 * Callback target for a Receiver, with one method for push events and one for action-result
 * events.
 */
package com.sina.push.receiver;

import com.sina.push.receiver.event.IEvent;

/**
 * 参见{@link PushClient}
 * @see PushClient
 *
 */
public interface ReceiverListener {

    public abstract void onReceiveEvent(IEvent<?> event);
    
    public abstract void onReceiveActionEvent(IEvent<?> event);
}
