/*
 * Holds the three integer fields of a disconnect notice: a reason code, a close wait and a
 * reconnect wait. All are zero until set, and toString prints them for logging.
 */
package com.sina.push.response;

public class DisconnectPacket extends Packet {

	private int reason;
	private int closeWait;
	private int reconnectWait;

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	public int getCloseWait() {
		return closeWait;
	}

	public void setCloseWait(int closeWait) {
		this.closeWait = closeWait;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}

	public void setReconnectWait(int reconnectWait) {
		this.reconnectWait = reconnectWait;
	}

	/**
	 * For example, close wait 5, reconnect wait 30 and reason 2 print as [closeWait:5;
	 * reconnectWait:30; reason:2].
	 */
	public String toString(){
		StringBuilder builer = new StringBuilder("[");
		builer.append("closeWait:");
		builer.append(closeWait);
		builer.append("; reconnectWait:");
		builer.append(reconnectWait);
		builer.append("; reason:");
		builer.append(reason);
		builer.append("]");
		return builer.toString();
	}
}
