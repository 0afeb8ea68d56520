/*
 * Holds a push service's state, app ID, package name, action and creation time, and carries them
 * between processes as a Parcelable. writeToParcel and CREATOR must read and write the fields in
 * the same order, and equality rests on the package name alone.
 */
package com.sina.push.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PushServiceInfo implements Parcelable {

	private SinaPushService.ServiceState mState;
	private String mAppId;
	private String mAction;
	private long createTime;
	private String mAppPackageName;

	public PushServiceInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The state is written as its enum ordinal, so mState must be set before writing, and both
		// sides must share the same enum order.
		dest.writeInt(mState.ordinal());
		dest.writeString(mAppId);
		dest.writeString(mAppPackageName);
		dest.writeString(mAction);
		dest.writeLong(createTime);
	}

	public static final Parcelable.Creator<PushServiceInfo> CREATOR = new Parcelable.Creator<PushServiceInfo>() {

		@Override
		public PushServiceInfo createFromParcel(Parcel source) {
			PushServiceInfo info = new PushServiceInfo();
			// Reads the fields in exactly the order writeToParcel wrote them: state, app ID,
			// package name, action, time.
			info.setState(SinaPushService.ServiceState.values()[source.readInt()]);
			info.setAppId(source.readString());
			info.setAppPackageName(source.readString());
			info.setAction(source.readString());
			info.setCreateTime(source.readLong());
			return info;
		}

		@Override
		public PushServiceInfo[] newArray(int size) {
			return new PushServiceInfo[size];
		}
	};

	public SinaPushService.ServiceState getState() {
		return mState;
	}

	public void setState(SinaPushService.ServiceState newState) {
		this.mState = newState;
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String AppId) {
		this.mAppId = AppId;
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String Action) {
		this.mAction = Action;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getAppPackageName() {
		return mAppPackageName;
	}

	public void setAppPackageName(String mAppPackageName) {
		this.mAppPackageName = mAppPackageName;
	}

	/**
	 * Two infos are equal when their package names match, including both being null; state, app
	 * ID, action and time are ignored.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (object instanceof PushServiceInfo) {
			PushServiceInfo target = (PushServiceInfo) object;
			if (this.mAppPackageName == null) {
				return target.getAppPackageName() == null;
			}
			return this.mAppPackageName.equals(target.getAppPackageName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the package name alone so it agrees with equals; a null name hashes to 0.
		return this.mAppPackageName != null ? this.mAppPackageName.hashCode() : 0;
	}
}
