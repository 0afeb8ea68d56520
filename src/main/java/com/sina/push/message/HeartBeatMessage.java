/*
 * Builds the type-16 heartbeat from aid and appid (width 2), and can report the encoded size
 * without sending anything.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

public class HeartBeatMessage {

	private static final byte MSGTYPE = 0x10;// 16
	private String aid;
	private int appid;

	public HeartBeatMessage(String aid, int appid) {
		this.aid = aid;
		this.appid = appid;
	}

	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE, (byte) SocketManager.serial++);
		builder.addData(aid).addData(appid, 2);
		return builder.create();
	}

	@Override
	public String toString() {
		// Shows the serial the next message will use, because getBinMessage has already advanced
		// it.
		return "HeartBeatMessage [aid=" + aid + ", appid=" + appid + ",serialNO =  " + SocketManager.serial + "]";
	}
	
	public int getSize(){
		// Reads serial without incrementing it, so measuring the size uses up no sequence number.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE, (byte) SocketManager.serial);
		builder.addData(aid).addData(appid, 2);
		return builder.create().getSize();
	}

}
