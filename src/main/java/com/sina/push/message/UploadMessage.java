/*
 * Carries an upload payload with logid, uid, gdid and aid in two forms: as a type-25 socket
 * message, and as an Android Parcelable so it can travel in an Intent or a Command extra.
 * writeToParcel and CREATOR must use the same field order: data length, data bytes, logid, uid,
 * gdid, aid. Adding a field means changing both in step.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

import java.util.Arrays;

public class UploadMessage implements Parcelable {

	private static final byte MSGTYPE = 0x19;// 25
	private byte[] data;
	private String logid;
	private long uid;
	private String gdid;
	private String aid;

	/**
	 * Used by CREATOR, which fills the fields through the setters.
	 */
	public UploadMessage() {

	}

	public UploadMessage(byte[] data, String logid, long uid, String gdid, String aid) {
		this.data = data;
		this.logid = logid;
		this.uid = uid;
		this.gdid = gdid;
		this.aid = aid;
	}

	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder((byte) SocketManager.flag, MSGTYPE, (byte) SocketManager.serial++);
		// The order sent is data, logid, uid as a long, gdid, aid.
		builder.addData(data).addData(logid).addLongData(uid).addData(gdid).addData(aid);
		return builder.create();
	}

	@Override
	public String toString() {
		return "UploadMessage [ block=" + Arrays.toString(data) + ", logid=" + logid + ", uid=" + uid + ", gdid="
				+ gdid + ", aid=" + aid + " ]";
	}

	public byte[] getData() {
		return data;
	}

	public String getLogid() {
		return logid;
	}

	public long getUid() {
		return uid;
	}

	public String getGdid() {
		return gdid;
	}

	public String getAid() {
		return aid;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public static final Parcelable.Creator<UploadMessage> CREATOR = new Creator<UploadMessage>() {

		@Override
		public UploadMessage createFromParcel(Parcel source) {
			UploadMessage um = new UploadMessage();
			// The length is written ahead of the bytes so the array can be allocated at the right
			// size. readByteArray expects this array length to match the length that was written.
			int length = source.readInt();
			byte[] data = new byte[length];
			source.readByteArray(data);
			um.setData(data);
			um.setLogid(source.readString());
			um.setUid(source.readLong());
			um.setGdid(source.readString());
			um.setAid(source.readString());
			return um;
		}

		@Override
		public UploadMessage[] newArray(int size) {
			return new UploadMessage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// data must be non-null here, because its length is read before anything else is written.
		dest.writeInt(data.length);
		dest.writeByteArray(data);
		dest.writeString(logid);
		dest.writeLong(uid);
		dest.writeString(gdid);
		dest.writeString(aid);
	}

}
