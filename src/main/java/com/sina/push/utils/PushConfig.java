/*
 * Push client constants; channel 0 identifies MPS.
 */
package com.sina.push.utils;

public class PushConfig
{
	// 是否是适配版本
	public static final boolean IS_ADAPTER_VERSION = false;
	public static final int PUSH_CHANNEL_MPS = 0;
}
