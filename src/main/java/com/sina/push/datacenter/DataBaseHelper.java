/*
 * Creates and upgrades the SDK's SQLite database. On creation it makes a preference table seeded
 * with one empty row and a pushdata table for message ids. On a version increase it moves the old
 * key/value preference table aside, recreates both tables, and copies old values into the new row.
 * Some of those values go into SharedPreferences instead. All of this runs in one transaction.
 */
package com.sina.push.datacenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;

public class DataBaseHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "sinapush.db";
	private static final int VERSION = 7;
	private static final String create_table_sql_preference = "create table if not exists " + Const.TABLENAME_PREFERENCE + "(gdid text,gx_gdid text,appid text);";
	/**
	 * An incomplete INSERT; each caller appends its own values clause.
	 */
	private static final String initData = "insert into " + Const.TABLENAME_PREFERENCE + "(gdid,gx_gdid,appid) ";
	private static final String create_table_push_data = "create table if not exists " + Const.TABLENAME_PUSHDATA + "(msgid text);";

	private Context context;


	public DataBaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(create_table_sql_preference);
		// Seeds a single row of empty strings, so the table starts with exactly one row.
		db.execSQL(initData + "values('','','');");
		db.execSQL(create_table_push_data);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (newVersion > oldVersion)
		{
			try
			{
				db.beginTransaction();
				final String temp_table = "_temp";
				// Message ids are dropped, not copied, so every upgrade clears them.
				db.execSQL("DROP TABLE IF EXISTS " + Const.TABLENAME_PUSHDATA);
				// The rename keeps the old rows readable as _temp while a fresh table takes the
				// original name.
				db.execSQL("ALTER TABLE " + Const.TABLENAME_PREFERENCE + " RENAME TO " + temp_table);
				db.execSQL(create_table_sql_preference);
				db.execSQL(create_table_push_data);
				transferData(db, oldVersion, temp_table);
				db.execSQL("DROP TABLE IF EXISTS " + temp_table);
				// If any step before this throws, this is skipped and endTransaction rolls back;
				// the exception is only logged.
				db.setTransactionSuccessful();
			}
			catch (SQLException e)
			{
				LogUtil.error("DB.onUpdate " + e.getMessage());
			}
			catch (Exception e)
			{
				LogUtil.error(e.getMessage());
			}
			finally
			{
				db.endTransaction();
				LogUtil.debug("DB update finish!");
			}
		}
	}

	private void transferData(SQLiteDatabase db, int oldVersion, String tableTemp)
	{
		LogUtil.info("DataBase update, transfer data from version: " + oldVersion);
		SharedPreferences preference = context.getSharedPreferences(Configration.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Version 2 kept only aid in the old table; gdid and appid come from SharedPreferences,
		// and gdid is also saved as key.gwid.
		if (oldVersion == 2)
		{
			String aid = getValueByKey(db, tableTemp, "key.aid");
			if (!TextUtils.isEmpty(aid))
			{
				preference.edit().putString("key.aid", aid).commit();
			}
			String gdid = preference.getString("key.gdid", "");
			String appid = preference.getString("key.appid", "");
			/**
			 * uid由long改存为String
			 */
			Long oldUid = preference.getLong("key.uid", 0L);
			// The uid moves from a long to a string, for example 12345L becomes "12345", and a
			// missing uid becomes "0".
			String uid = String.valueOf(oldUid);
			preference.edit().remove("key.uid").putString("key.uid", uid).putString("key.gwid", gdid).commit();
			db.execSQL(initData + "values(?,'',?);", new Object[] { gdid, appid });
		}
		else if (oldVersion == 3 || oldVersion == 4 || oldVersion == 5 || oldVersion == 6)
		{
			String appid = getValueByKey(db, tableTemp, "key.appid");
			String gdid = getValueByKey(db, tableTemp, "key.gdid");
			String gx_gdid = getValueByKey(db, tableTemp, "key.gx.gdid");
			String aid = getValueByKey(db, tableTemp, "key.aid");
			String gsid = getValueByKey(db, tableTemp, "key.gsid");
			String uid = getValueByKey(db, tableTemp, "key.uid");
			
			// Inserted even when every value is empty, so the new table always ends with one row.
			db.execSQL(initData + "values(?,?,?);", new Object[] { gdid, gx_gdid, appid });
			if(!TextUtils.isEmpty(aid)){
				preference.edit().putString("key.aid", aid).commit();
			}
			if(!TextUtils.isEmpty(gsid)){
				preference.edit().putString("key.gsid", gsid).commit();
			}
			if(!TextUtils.isEmpty(uid)){
				preference.edit().putString("key.uid", uid).commit();
			}
			if(!TextUtils.isEmpty(gdid)){
				preference.edit().putString("key.gwid", gdid).commit();
			}
			
		}
	}

	@SuppressWarnings("finally")
	private String getValueByKey(SQLiteDatabase db, String tableTemp, String key)
	{
		Cursor c = null;
		String value = "";
		try
		{
			String[] columns = null;
			String selection = "key=?";
			String[] selectionArgs =
			{ key };
			c = db.query(tableTemp, columns, selection, selectionArgs, null, null, null);

			if (c.getCount() == 0)
			{
				return "";
			}
			if (c.moveToFirst())
			{
				value = c.getString(c.getColumnIndex("value"));
			}
		}
		catch (Exception e)
		{
			LogUtil.error("getValueByKey: " + e.getMessage());
		}
		finally
		{
			if (null != c)
			{
				c.close();
			}
		}
		LogUtil.verbose("SinaPushDB->getValueByKey:[" + key + ", " + value + "]");
		return value;
	}
}
