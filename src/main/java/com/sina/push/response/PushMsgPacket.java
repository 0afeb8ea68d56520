/*
 * One message of the kind listed in HttpPushMsgPacket: an id, a data string and an integer
 * feedBack value, with a toString for logs.
 */
package com.sina.push.response;

public class PushMsgPacket extends Packet{

    private String msgID;
    private String msgData;
    private int feedBack; 

	public int getFeedBack() {
		return feedBack;
	}

	public void setFeedBack(int feedBack) {
		this.feedBack = feedBack;
	}

	public String getMsgID() {
        return msgID;
    }
    
    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }
    
    public String getMsgData() {
        return msgData;
    }
    
    public void setMsgData(String msgData) {
        this.msgData = msgData;
    }
    
	/**
	 * For example, feedBack 1, id 42 and data x print as "PushMsgPacket = feedBack:1 msgID:42
	 * msgData:x".
	 */
	public String toString(){
		StringBuilder stBuilder = new StringBuilder();
		stBuilder.append("PushMsgPacket = feedBack:");
		stBuilder.append(feedBack);
		stBuilder.append(" msgID:");
		stBuilder.append(msgID);
		stBuilder.append(" msgData:");
		stBuilder.append(msgData);
		
		return stBuilder.toString();
	}

}
