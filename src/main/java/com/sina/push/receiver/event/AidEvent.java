package com.sina.push.receiver.event;

public class AidEvent extends IEvent<String>{

    private String aid;
	
	/**
	 * Aid events carry type 1005.
	 */
	public AidEvent(String aid){
		this.aid = aid;
		this.setType(1005);
	}

	@Override
	public String getPayload() {
		return aid;
	}
}
