/*
 * Generic event whose type code and payload are both supplied by the caller.
 */
package com.sina.push.receiver.event;

public class SimpleEvent<T> extends IEvent<T>{

	private T value;
	
	public SimpleEvent(int type,T value){
		this.setType(type);
		this.value=value;
	}

    @Override
    public T getPayload() {
        return value;
    }
}
