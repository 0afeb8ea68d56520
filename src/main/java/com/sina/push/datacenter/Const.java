/*
 * Builds the content provider URIs used to read and write the stored gdid, gx_gdid and appid
 * values. It also names the column keys, the meta-data key and the two table names shared with
 * DataBaseHelper.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

import com.sina.push.utils.SinaPushUtil;

public class Const
{
	public static final int CODE_GDID = 1;
	public static final int CODE_GX_GDID = 2;
	public static final int CODE_APPID = 3;
	
	private static String authority_Prefix = "com.sina.push.pushprovider.";

	/**
	 * Adds the integer meta-data value "sinapush_appid" to the prefix; for example, a value of 123
	 * gives "com.sina.push.pushprovider.123".
	 */
	public static String get_Authority(Context context)
	{
		return authority_Prefix + SinaPushUtil.MetaDataUtil.getInt(context, KEY_META_APPID);
	}

	public static Uri get_URI_GDID(Context context)
	{
		return Uri.parse("content://" + get_Authority(context) + "/push/gdid");
	}

	public static Uri get_URI_GX_GDID(Context context)
	{
		return Uri.parse("content://" + get_Authority(context) + "/push/gx_gdid");
	}

	public static Uri get_URI_APPID(Context context)
	{
		return Uri.parse("content://" + get_Authority(context) + "/push/appid");
	}

	/**
	 * These equal the column names of the sinapush_preference table.
	 */
	public static final String KEY_GDID = "gdid";
	public static final String KEY_GX_GDID = "gx_gdid";
	public static final String KEY_APPID = "appid";
	public static final String KEY_MSGID = "msgid";
	public static final String KEY_META_APPID = "sinapush_appid";
	/**
	 * 存储gdid、gx_gdid、appid等参数
	 */
	public static final String TABLENAME_PREFERENCE = "sinapush_preference";
	/**
	 * 存储msgid
	 */
	public static final String TABLENAME_PUSHDATA = "pushdata";
	
}
