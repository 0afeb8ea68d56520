/*
 * Keeps each user's contact list in two stores. update fetches the list from the main site in the
 * background, writes its version and JSON into the shared "EDU" storage under the upper-cased user
 * name, and then emits updateInfo events. get and getVer read those values back. A separate SQLite
 * table, filled by save and read by queryAll and queryContent, holds one row per contact per
 * owner, with the raw JSON in content.
 */
package com.evmelin.android.edu.tjnkyy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.Helper;
import com.evmelin.android.edu.tjnkyy.auth.Authentication;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
	public final static String SQL_DB_NAME = "contact.db";
	public final static int SQL_DB_VERSION = 1;
	public final static String SQL_DB_TABLE_CONTACTS = "contact";

	/**
	 * The index on owner serves the per-owner queries; backup marks the rows of an earlier save
	 * while they wait to be replaced.
	 */
	public final static String SQL_DB_SETUP = "CREATE TABLE IF NOT EXISTS "
			+ SQL_DB_TABLE_CONTACTS + " (id INTEGER primary key autoincrement,"
			+ " uid VARCHAR(128), name VARCHAR(128), status VARCHAR(16), backup VARCHAR(16), mobile VARCHAR(32),"
			+ " owner VARCHAR(128), content TEXT);" + "CREATE INDEX IF NOT EXISTS idx_owner ON "+SQL_DB_TABLE_CONTACTS+"(owner);";
	public final static String SQL_DB_CLEANUP = "DROP TABLE IF EXISTS "
			+ SQL_DB_TABLE_CONTACTS;

	/**
	 * The full key adds the upper-cased user name, for example SETTINGS_CONTACT_DATA_ALICE.
	 */
	private final String SETTINGS_CONTACT_VER = "SETTINGS_CONTACT_VER_";
	private final String SETTINGS_CONTACT_DATA = "SETTINGS_CONTACT_DATA_";

	private final String LOG_TAG = Config.APP_LOG_TAG;
	private Context context;
	private MagicContext magicContext;
	private MagicSQLite magicSQLite;


	public Contact(Context current) {
		this.context = current;
		magicContext = new MagicContext(current);
		magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
		magicSQLite = new MagicSQLite(current, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_CLEANUP);
	}
	
	public String get(Authentication authentication) {
		// Returns "" until update has stored a list; unlike Authentication.getValue, it does not
		// reload storage first.
		return magicContext.appStorageGet(SETTINGS_CONTACT_DATA+authentication.getName().toUpperCase(), "");
	}
	
	public String getVer(String userId) {
		// userId is appended as given, while update writes keys with upper-cased names, so callers
		// must pass the upper-cased name.
		return magicContext.appStorageGet(SETTINGS_CONTACT_VER+userId, "");
	}

	public String retrieve(Authentication authentication, Config config) {
		String listUrl = config.getMainSiteCache() + "rpc/data/address/all/";
		// The copied parameters already hold the name and token set by Authentication; "id" adds
		// the upper-cased name.
		HashMap<String, String> param = authentication.getHttpParam();
		param.put("id", authentication.getName().toUpperCase());
		Log.d(LOG_TAG, "[Contact:retrieve]" + listUrl);
		String result = MagicUtils.httpPost(listUrl, param,
				config.makeHttpHeader());
		Log.d(LOG_TAG, "[Contact:retrieve] content:" + result);
		return result;
	}

	/**
	 * errcode "0" stores ver and contacts, and errcode "1" stores "[]" with an empty version;
	 * other codes or a missing data part leave storage unchanged and emit nothing.
	 */
	public void update(final Authentication authentication, final Config config) {
		new Thread() {
			public void run() {
				String result = retrieve(authentication, config);
				if (TextUtils.isEmpty(result) != true) {
					HashMap<String, String> retObj = Helper
							.parseBizJSON(result);
					if (retObj.containsKey("data")) {
						String version = "";
						String content = "";

						if (retObj.get("errcode").equals("0")) {
							version = Helper.getJSONString(retObj.get("data"),
									"ver");
							content = Helper.getJSONString(retObj.get("data"),
									"contacts");
						} else if (retObj.get("errcode").equals("1")) {
							content = "[]";
						}

						if (TextUtils.isEmpty(content) != true) {
							magicContext.appStorageSet(SETTINGS_CONTACT_VER+authentication.getName().toUpperCase(),
									version);							
							magicContext.appStorageSet(SETTINGS_CONTACT_DATA+authentication.getName().toUpperCase(),
									content);
							// Both events are sent after both writes, so listeners read the new
							// values.
							Helper.emitAppEvent(context, "updateInfo", SQL_DB_TABLE_CONTACTS);
							Helper.emitAppEvent(context, "updateInfo", "msg","");
						}
					} 
				}
			}
		}.start();
	}
	
	public ArrayList<String> queryAll(String owner) {
		// Owner is upper-cased to match save, and single quotes are doubled so the value stays
		// inside the SQL literal.
		return queryContent("SELECT * FROM "+SQL_DB_TABLE_CONTACTS+" WHERE owner='"+owner.toUpperCase().replace("'", "''")+"'");
	}

	public ArrayList<String> queryContent(String sql_query) {
		ArrayList<String> retArray = new ArrayList<String>();
		SQLiteDatabase db = magicSQLite.toGet();
		String sql = "";
		// A null or empty query selects every row, newest id first; only the content column is
		// returned.
		if (TextUtils.isEmpty(sql_query)) {
			sql = "SELECT * FROM "+SQL_DB_TABLE_CONTACTS+" ORDER BY id DESC";
		} else {
			sql = sql_query;
		}
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			retArray.add(cursor.getString(cursor.getColumnIndex("content")));
		}
		db.close();
		return retArray;
	}

	public void save(String owner, JSONArray objects) {
		String sql = "";
		SQLiteDatabase db = magicSQLite.toSet();

		try {
			// Step one of three: mark this owner's current rows, insert the new ones, then delete
			// the marked rows, so old rows are removed only after every insert has run.
			sql = String.format("UPDATE %s SET backup='TRUE' WHERE owner='%s'",
					SQL_DB_TABLE_CONTACTS, owner.toUpperCase().replace("'", "''"));
			db.execSQL(sql);

			for (int i = 0; i < objects.length(); i++) {
				JSONObject obj = objects.getJSONObject(i);

				// Maps JSON keys to columns, and a missing key is stored as "":
				// {"id":"7","name":"Li"} gives uid "7", name "Li", mobile "".
				HashMap<String, String> mapping = new HashMap<String, String>();
				mapping.put("id", "uid");
				mapping.put("name", "name");
				mapping.put("mobile", "mobile");
 
				ContentValues values = new ContentValues();
				try {
					for (String item : mapping.keySet()) {
						if (obj.has(item)) {
							values.put(mapping.get(item), obj.getString(item));
						}
						else {
							values.put(mapping.get(item), "");
						}
					}
				} catch (JSONException e) {

				}
				 
				// The whole object goes into content, which queryContent returns.
				values.put("content", obj.toString());
				values.put("owner", owner.toUpperCase());
				
				db.insert(SQL_DB_TABLE_CONTACTS, null, values);
			}

			sql = "DELETE FROM " + SQL_DB_TABLE_CONTACTS
					+ " WHERE backup='TRUE' AND owner='"+owner.toUpperCase().replace("'", "''")+"'";
			db.execSQL(sql);

		} catch (JSONException e) {
			// When reading the array fails, rows with an empty backup are deleted and the marked
			// rows have backup reset to "".
			sql = "DELETE FROM " + SQL_DB_TABLE_CONTACTS
					+ " WHERE backup='' AND owner='"+owner.toUpperCase().replace("'", "''")+"'";
			db.execSQL(sql);
			sql = "UPDATE " + SQL_DB_TABLE_CONTACTS
					+ " SET backup='' WHERE  backup='TRUE' AND owner='"+owner.toUpperCase().replace("'", "''")+"'";
			db.execSQL(sql);
		}

		db.close();
		Helper.emitAppEvent(context, "updateInfo", "msg");
	}

}
