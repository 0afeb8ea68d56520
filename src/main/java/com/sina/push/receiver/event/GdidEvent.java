package com.sina.push.receiver.event;

public class GdidEvent extends IEvent<String>{

    private String gdid;
	
    @Override
	public String getPayload() {
		return gdid;
	}
	
	/**
	 * Gdid events carry type 1001.
	 */
	public GdidEvent(String gdid){
		this.gdid = gdid;
		this.setType(1001);
	}
}
