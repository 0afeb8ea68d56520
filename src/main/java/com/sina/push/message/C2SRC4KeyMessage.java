/*
 * Wraps a caller-supplied byte block as the only payload of a type-4 BinMessage. The constructor
 * keeps the array itself, not a copy, so changes made before getBinMessage are sent.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

import java.util.Arrays;

public class C2SRC4KeyMessage {

	private static final byte MSGTYPE = 0x04;// 4
	private byte[] block;

	public C2SRC4KeyMessage(byte[] block) {
		this.block = block;
	}

	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE, (byte) SocketManager.serial++);
		builder.addData(block);
		return builder.create();
	}

	@Override
	public String toString() {
		return "C2SRC4KeyMessage [block=" + Arrays.toString(block) + "]";
	}

}
