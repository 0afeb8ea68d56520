/*
 * Builds the type-21 connect message from eight values set once in the constructor. getBinMessage
 * appends them in a fixed order: aid, gdid, client_ua, appid (width 2), gsid, uid as a long,
 * tokenid, then master (width 1). That call order is the layout that gets sent, so reordering the
 * calls changes what is sent.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

public class ConnectMessage {

	private static final byte MSGTYPE = 0x15;// 21
	private static final int LENGTH_APPID = 2;
	private static final int LENGTH_UID = 8;
	private static final int LENGTH_MASTER = 1;

	private String aid;
	private String gdid;
	private String client_ua;
	private int appid;
	private String gsid;
	private long uid;
	private String tokenid;
	private int master;

	public ConnectMessage(String aid, String gdid,
			String client_ua, int appid, String gsid, long uid, String tokenid, int master) {
		this.aid = aid;
		this.gdid = gdid;
		this.client_ua = client_ua;
		this.appid = appid;
		this.gsid = gsid;
		this.uid = uid;
		this.tokenid = tokenid;
		this.master = master;
	}

	public BinMessage getBinMessage() {
		// The post-increment means this message carries the current serial and the next message
		// gets one more.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE, (byte) SocketManager.serial++);
		builder.addData(aid).addData(gdid).addData(client_ua).addData(appid, LENGTH_APPID)
				.addData(gsid).addLongData(uid).addData(tokenid).addData(master, LENGTH_MASTER);
		return builder.create();
	}

	@Override
	public String toString() {
		return "ConnectMessage [aid=" + aid + ", gdid=" + gdid
				+ ", client_ua=" + client_ua + ", appid=" + appid + ", gsid=" + gsid
				+ ", uid=" + uid + ", tokenid=" + tokenid + ", master=" + master + "]";
	}

}
