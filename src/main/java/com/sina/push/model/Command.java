/*
 * Holds a command for a push channel: a channel code, a command code, one string parameter, a
 * string array and a Parcelable extra. A Command is either built empty and filled through setters,
 * or unpacked from an Intent whose extras use the KEY_COMMAND_* names. Channels such as MPSChannel
 * then check the channel code and switch on the command code.
 */
package com.sina.push.model;

import android.content.Intent;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

public class Command {
	public static final String KEY_COMMAND = "key.command";	
	public static final String KEY_COMMAND_CHANNEL = "key.command.channel";
	public static final String KEY_COMMAND_PARAM = "key.command.param";
	public static final String KEY_COMMAND_PARAMS = "key.command.params";
	public static final String KEY_COMMAND_EXTRA = "key.command.extra";
	
	/**
	 * MPSChannel accepts only channel code 0, which is also the default here.
	 */
	private int channelCode = 0;
	private int cmdCode = 0;
	private String param = null;
	private String[] params = null;
	private Parcelable extra = null;

	public Command() {
	}
	
	/**
	 * A null intent or a missing extra leaves the defaults: 0 for both codes and null for the
	 * rest.
	 */
	public Command(Intent intent) {
		if (intent != null) {
			channelCode = intent.getIntExtra(KEY_COMMAND_CHANNEL, 0);
			cmdCode = intent.getIntExtra(KEY_COMMAND, 0);
			param = intent.getStringExtra(KEY_COMMAND_PARAM);
			params = intent.getStringArrayExtra(KEY_COMMAND_PARAMS);
			extra = intent.getParcelableExtra(KEY_COMMAND_EXTRA);
		}
	}

	public int getChannelCode() {
		return channelCode;
	}

	public void setChannelCode(int channelCode) {
		this.channelCode = channelCode;
	}
	
	public int getCmdCode() {
		return cmdCode;
	}

	public void setCmdCode(int cmdCode) {
		this.cmdCode = cmdCode;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public Parcelable getExtra() {
		return extra;
	}

	public void setExtra(Parcelable extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		// param is not printed, and extra is added only when it is non-null.
		StringBuffer sb = new StringBuffer();
		sb.append("Command: [");
		sb.append("channelCode=");
		sb.append(channelCode);
		sb.append(", cmdCode=");
		sb.append(cmdCode);						
		sb.append(", params=");		
		sb.append(SinaPushUtil.getFormatStrings(params));
		if (extra != null) {
			sb.append(", extra=");
			sb.append(extra.toString());
		}
		sb.append("]");
		return sb.toString();
	}
}
