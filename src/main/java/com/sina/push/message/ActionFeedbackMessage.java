/*
 * Encodes an action feedback as a binary socket message. The constructor stores three ints, and
 * getBinMessage appends them under type 0x1C in the order type, value, actionResult, each with a
 * width argument of 2.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

public class ActionFeedbackMessage {

	private static final byte MSGTYPE = 0x1C;// 28
	private static final int LENGTH_TYPE = 2;
	private static final int LENGTH_VALUE = 2;
	private static final int LENGTH_ACTIONRESULT = 2;
	private int type;
	private int value;
	private int actionResult;

	public ActionFeedbackMessage(int type, int value, int actionResult) {
		this.type = type;
		this.value = value;
		this.actionResult = actionResult;
	}

	public BinMessage getBinMessage() {
		// Each build takes one number from the shared SocketManager.serial counter. The byte cast
		// makes it wrap, so 256 becomes 0.
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE, (byte) SocketManager.serial++);
		builder.addData(type, LENGTH_TYPE).addData(value, LENGTH_VALUE).addData(actionResult, LENGTH_ACTIONRESULT);
		return builder.create();
	}

	@Override
	public String toString() {
		return "ActionFeedbackMessage:[type=" + type + ", value=" + value + ", actionResult=" + actionResult + "]";
	}

}
