/*
 * Parcelable push payload: the raw source JSON, a message id, an integer app id, a list of ACTS
 * actions, an MPS message body and a Bundle of string extras. writeToParcel and CREATOR use the
 * same field order. On read, actions go into the list the constructor made and extras are merged
 * into its Bundle.
 */
package com.sina.push.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PushDataPacket implements Parcelable{

    public static final String KEY_HANDLE_BY_APP="handle_by_app";

	/**
	 * 未经处理的源json字符串
	 */
	private String srcJson;
	
	private String msgID;
	private int mAppID;
	private MPS mMPS;

	private Bundle mExtra;
	
	private ArrayList<ACTS> mACTS;
	
	public PushDataPacket(){
		mACTS = new ArrayList<ACTS>();
		mExtra = new Bundle();
	}
	
	/**
     * 如果应用自定义处理透传，则返回true.
     */
    public boolean isHandleByApp(){
        String value=mExtra.getString(KEY_HANDLE_BY_APP);
        // Only the exact string "1" counts; a missing key, "true" or "01" all give false.
        if(value!=null&&value.equals("1")){
            return true;
        }
        return false;
    }
	
	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public int getAppID() {
		return mAppID;
	}

	public void setAppID(int appID) {
		this.mAppID = appID;
	}

	public MPS getMPS() {
		return mMPS;
	}

	/**
	 * Takes a Parcelable so CREATOR can pass the result of readParcelable straight in. A non-MPS
	 * value throws ClassCastException, and null is stored as null.
	 */
	public void setMPS(Parcelable mps) {
		this.mMPS =(MPS) mps;
	}

	public ArrayList<ACTS> getACTS() {
		return mACTS;
	}
	
	public void addActs(ACTS acts){
		mACTS.add(acts);
	}

	public void setACTS(ArrayList<ACTS> acts) {
		this.mACTS = acts;
	}

	public Bundle getExtra() {
		return mExtra;
	}

	public void putExtra(String key,String data) {
		this.mExtra.putString(key, data);
	}
	
	public void setExtra(Bundle bundle){
	    // Merges into the existing Bundle instead of replacing it, so keys already present stay
	    // unless overwritten.
	    mExtra.putAll(bundle);
	}

	public String getSrcJson() {
		return srcJson;
	}

	public void setSrcJson(String srcJson) {
		this.srcJson = srcJson;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(srcJson);
		out.writeString(msgID);
		out.writeInt(mAppID);
		out.writeTypedList(mACTS);
		// CREATOR reads this back with MPS's class loader; a null MPS comes back as null.
		out.writeParcelable(mMPS, 0);
		out.writeBundle(mExtra);

	}

	public static final Parcelable.Creator<PushDataPacket> CREATOR = new Parcelable.Creator<PushDataPacket>() {
		public PushDataPacket createFromParcel(Parcel in) {
			PushDataPacket packet = new PushDataPacket();
			packet.setSrcJson(in.readString());
			packet.setMsgID(in.readString());
			packet.setAppID(in.readInt());
			in.readTypedList(packet.getACTS(), ACTS.CREATOR);
			packet.setMPS(in.readParcelable(MPS.class.getClassLoader()));
			packet.setExtra(in.readBundle());
			return packet;
		}

		public PushDataPacket[] newArray(int size) {
			return new PushDataPacket[size];
		}
	};
}
