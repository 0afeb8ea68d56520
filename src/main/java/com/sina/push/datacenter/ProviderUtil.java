package com.sina.push.datacenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;

public class ProviderUtil
{
	private ContentResolver resolver;

	public ProviderUtil(Context context)
	{
		this.resolver = context.getContentResolver();
	}
	
	
	
	/**
	 * Returns the first column of the first row, or "" when the cursor is null or empty or the
	 * query throws.
	 */
	public String getProviderValue(Uri uri)
	{
		String value = "";
		try
		{
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToNext())
			{
				value = cursor.getString(0);
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
			LogUtil.error("getProviderValue: " + uri + ", excep:" + e.getMessage());
		}
		LogUtil.verbose("getProviderValue:[" + uri + "," + value + "]");
		return value;
	}
	public void setProviderValue(Uri uri, String value)
	{
		LogUtil.verbose("setProviderValue:[" + uri + "," + value + "]");
		// Null or empty values are skipped, so this cannot clear a stored value.
		if (!TextUtils.isEmpty(value) && uri != null)
		{
			try
			{
				// "/push/gdid".split("/") gives ["", "push", "gdid"], so the key is "gdid". A
				// shorter path throws, and the exception is caught and logged.
				String key = uri.getPath().split("/")[2];
				ContentValues values = new ContentValues();
				values.put(key, value);
				resolver.update(uri, values, null, null);
			}
			catch (Exception e)
			{
				LogUtil.error("setProviderValue: " + uri + ", excep:" + e.getMessage());
			}
		}
	}
}
