/*
 * Stores messages for each owner in a local SQLite table and reads them back as maps or as
 * "msgid|content" strings. getInstance creates the single shared instance and the static
 * MagicSQLite helper. Every read or write first calls prepareDB, which gets a database handle
 * through that helper when needed, and then runs its statement inside synchronized(this). save
 * turns an incoming map, whose body is JSON, into a row, or applies withdraw operations to
 * existing rows. save, cleanGroupMsg and readUnreadByUser announce changes through
 * Helper.emitAppEvent under "updateInfo". Owners are upper-cased on every write and every owner
 * match.
 */
package com.evmelin.android.edu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.utils.MagicSQLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private Context context;
	
	/**
	 * Static, and created only by the first getInstance call. prepareDB needs it, so an instance
	 * made with the public constructor alone depends on getInstance having run once.
	 */
	private static MagicSQLite magicSQLite;
	/**
	 * Opened lazily by prepareDB and closed in finalize.
	 */
	private SQLiteDatabase database;

	public static final String SQL_DB_NAME = "messages.db";
	public static final String SQL_DB_TABLE_MESSAGES = "messages";
	public static final int SQL_DB_VERSION = 2;
	
	/**
	 * Holds several statements in one string: the table, plus indexes on msgid, owner, type and
	 * sent. received holds the time of saving in milliseconds, and sent holds the parsed ctd value
	 * or that same time.
	 */
	public static final String SQL_DB_SETUP = 
		"CREATE TABLE IF NOT EXISTS messages (" + 
				"id INTEGER primary key autoincrement, " +
				"msgid VARCHAR(64), " +
				"type VARCHAR(32), " +
				"status VARCHAR(32), " +		// read status, dynamic
				"cate VARCHAR(128), " +			// group name store here
				"cateid VARCHAR(128), " +
				"sender VARCHAR(128), " +
				"owner VARCHAR(128), " +
				"content TEXT, " +			
				"received INTEGER, " +
				"sent INTEGER);" +				// message send time
		"CREATE INDEX IF NOT EXISTS idx_msgid ON messages(msgid);" +
		"CREATE INDEX IF NOT EXISTS idx_owner ON messages(owner);" +
		"CREATE INDEX IF NOT EXISTS idx_type ON messages(type);" +
		"CREATE INDEX IF NOT EXISTS idx_sent ON messages(sent);";
	
	/**
	 * Adds the status column, and an index on it, to an existing messages table.
	 */
	public static final String SQL_DB_CLEANUP = 
			"ALTER TABLE messages ADD status VARCHAR(32);" +
			"CREATE INDEX IF NOT EXISTS idx_status ON messages(status);";
	
	private static Message instance = null;
	
	public static final String STATUS_UNREAD = "UNREAD";
	/**
	 * Read is the empty string, not NULL, so read rows still pass the status<>'WITHDRAW' filters.
	 * In SQL a NULL status fails any <> or = comparison, so such a row is left out of those
	 * queries.
	 */
	public static final String STATUS_READ = "";
	public static final String STATUS_WITHDRAW = "WITHDRAW";
	public static final String STATUS_DISCARD = "DISCARD";
	public static final String STATUS_TEMP = "TEMP";
	
	public Message(Context context) {
		this.context = context;
	}	
	
	/**
	 * Synchronized so that two threads cannot both create the instance; any context passed after
	 * the first call is ignored.
	 */
	public static synchronized Message getInstance(Context context) {
		if (instance == null) {
			Log.d(Config.APP_LOG_TAG, "[Message:getInstance]To create Message...");
			
			instance = new Message(context);
			
			magicSQLite = new MagicSQLite(context, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_CLEANUP);
		}
		
		return instance;
	}
	
	private void prepareDB() {
		// Reuses the open handle and asks MagicSQLite for a new one only when none exists or the
		// old one is closed.
		if (database == null || !database.isOpen())
    		database = magicSQLite.toSet();
	}
	
	/**
	 * Check if this message is exist
	 * @param msgid
	 * @return
	 */
	public boolean isExist(String msgid) {
		// Matches msgid across all owners, so a message stored for any owner counts as existing.
		String querySQL = "SELECT msgid FROM messages WHERE msgid=?";
		
		ArrayList<String> list = this.queryContent(querySQL, new String[] { String.valueOf(msgid) });
		return (list.size() > 0);
	}
	
	public boolean cleanMsg(String owner, String msgid) {
		boolean result = true;
		
		prepareDB();
		
		synchronized(this) {
			String sql = "DELETE FROM messages WHERE owner='"  + owner + "' AND msgid='" + msgid + "';";
			System.out.println("sql=" + sql);
			try {
				// Removes only rows whose owner equals the upper-cased owner and whose msgid
				// matches; String.valueOf turns a null argument into the text "null". Failures are
				// logged and reported as false.
				database.delete(SQL_DB_TABLE_MESSAGES, "owner=? AND msgid=?",
						new String[] { String.valueOf(owner).toUpperCase(), String.valueOf(msgid) });
			} catch (Exception e) {
				Log.w(Config.APP_LOG_TAG, "[Message:cleanMsg]Got exception when cleaning message " + e.getMessage());
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	public boolean cleanGroupMsg(String owner, String cateid) {
		boolean result = true;		
		prepareDB();
		
		synchronized(this) {
			String sql = "DELETE FROM messages WHERE owner='"  + owner + "' AND cateid='" + cateid + "';";
			System.out.println("sql=" + sql);
			try {
				database.delete(SQL_DB_TABLE_MESSAGES, "owner=? AND cateid=?",
						new String[] { String.valueOf(owner).toUpperCase(), String.valueOf(cateid) });
			} catch (Exception e) {
				Log.w(Config.APP_LOG_TAG, "[Message:cleanGroupMsg]Got exception when cleaning group messages " + e.getMessage());
				e.printStackTrace();
				result = false;
			}
		}
		
		// The event is sent even when the delete failed.
		Helper.emitAppEvent(context, "updateInfo", "msg", "");
		
		return result;
	}	
	
	public ArrayList<HashMap<String, String>> queryLastContentByUser(String owner) {
		// Yields one row for each type and cateid pair, skipping withdrawn messages, with the
		// groups ordered by sent, newest first.
		String sql = "SELECT * FROM messages WHERE owner=? AND status<>'" + Message.STATUS_WITHDRAW + "' " + 
							"GROUP BY type, cateid ORDER BY sent DESC";		
		return query(sql, new String[] { owner.toUpperCase() });
	}
	
	public ArrayList<HashMap<String, String>> queryUnreadCountByUser(String owner) {
		// count(*) for each type and cateid group counts only UNREAD rows; query copies it into
		// the "count" key of each map.
		String sql = "SELECT *, count(*) as count " + 
							"FROM messages " + 
							"WHERE status='" + Message.STATUS_UNREAD + "' " + 
							"AND owner=? " + 
							"GROUP BY type, cateid ORDER BY sent DESC";
		return query(sql, new String[] { owner.toUpperCase() });
	}
	
	public void readUnreadByUser(String owner, String type, String cateid, String msgid) {
		prepareDB();
		
		ArrayList<String> args = new ArrayList<String>();
		// Starts from all unread rows of the owner. Each of type, cateid and msgid narrows the
		// match only when it is non-empty and not "*". Example: type "chat", cateid "*" and msgid
		// "" give WHERE owner=? AND status='UNREAD' AND type=?, with two arguments.
		String sql = "UPDATE messages SET status='" + Message.STATUS_READ + "' WHERE owner=? AND status='" + Message.STATUS_UNREAD + "' ";
		args.add(owner.toUpperCase());
		
		if (!TextUtils.isEmpty(type) && !type.equals("*")) {
			sql += " AND type=? ";
			args.add(type);
		}
		
		if (!TextUtils.isEmpty(cateid) && !cateid.equals("*")) {
			sql += " AND cateid=? ";
			args.add(cateid);
		}
		
		if (!TextUtils.isEmpty(msgid) && !msgid.equals("*")) {
			sql += " AND msgid=? ";
			args.add(msgid);
		}
		
		Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] " + sql);
		
		synchronized(this) {
			// moveToFirst makes the cursor step the statement, and that step is what applies the
			// update. The cursor is closed whenever it is not null.
			Cursor cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null && cursor.moveToFirst()) {				
				cursor.close();				
			} else {
				Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] query failed");
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		// notify listeners that messages were read
		Helper.emitAppEvent(context, "updateInfo", "read", type, cateid);
	}
	
	public ArrayList<HashMap<String, String>> queryByUserType(String owner, String type, String cateId, String status) {		
		ArrayList<String> args = new ArrayList<String>();
		// Unlike readUnreadByUser, an empty filter is skipped but "*" is matched literally.
		// Withdrawn rows are always excluded, and results run newest sent first.
		String sql = "SELECT * FROM messages WHERE owner=? AND status<>'" + Message.STATUS_WITHDRAW + "' ";
		args.add(owner.toUpperCase());
		
		if (!TextUtils.isEmpty(type)) {
			sql += " AND type=? ";
			args.add(type);
		}
		
		if (!TextUtils.isEmpty(cateId)) {
			sql += " AND cateid=? ";
			args.add(cateId);
		}

		if (!TextUtils.isEmpty(status)) {
			sql += " AND status=? ";
			args.add(status);
		}
		
		sql += " ORDER BY sent DESC ";
		
		return query(sql, args.toArray(new String[args.size()]));	
	}

	public ArrayList<String> queryCoutentByUserType(String owner, String type, String cateId, int from, int count) {
		// SQLite reads "limit from,count" as an offset followed by a row count, so from 20 and
		// count 10 return the 21st to 30th newest rows. String.valueOf turns a null type or cateId
		// into "null".
		String sql = "SELECT * FROM messages WHERE owner=? " + 
				"AND type=? " + 
				"AND cateid=? " + 
				"AND status<>'" + Message.STATUS_WITHDRAW + "' " + 
				"ORDER BY sent DESC " +  
				"limit " + from + "," + count;
		
		return queryContent(sql, new String[] {
				owner.toUpperCase(), String.valueOf(type), String.valueOf(cateId) });
	}
	
	/**
	 * Runs caller-supplied SQL with no arguments; the statement must select every column that
	 * query reads.
	 */
	public ArrayList<HashMap<String, String>> query(String sql) {
		return query(sql, null);
	}
	
	private ArrayList<HashMap<String, String>> query(String sql, String[] selectionArgs) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		
		prepareDB();
		
		synchronized(this) {
			// An empty statement falls back to every message, newest sent first, and drops any
			// arguments.
			if (TextUtils.isEmpty(sql)) {
				sql = "SELECT * FROM messages ORDER BY sent DESC";
				selectionArgs = null;
			}
	
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					try {						
						HashMap<String, String> item = new HashMap<String, String>();
						
						item.put("msgid", cursor.getString(cursor.getColumnIndex("msgid")));
						item.put("type", cursor.getString(cursor.getColumnIndex("type")));
						item.put("cate", cursor.getString(cursor.getColumnIndex("cate")));
						item.put("cateid", cursor.getString(cursor.getColumnIndex("cateid")));
						item.put("sender", cursor.getString(cursor.getColumnIndex("sender")));
						item.put("received", cursor.getString(cursor.getColumnIndex("received")));
						item.put("sent", cursor.getString(cursor.getColumnIndex("sent")));
						item.put("content", cursor.getString(cursor.getColumnIndex("content")));
						item.put("status", cursor.getString(cursor.getColumnIndex("status")));
						
						// getColumnIndex returns -1 when there is no count column. After SELECT *,
						// count comes behind the table columns, so a real count column never sits
						// at 0.
						int countColumnIndex = cursor.getColumnIndex("count");
						if (countColumnIndex > 0)
							item.put("count", cursor.getString(countColumnIndex));
						
						result.add(item);
						cursor.moveToNext();
					} catch (Exception e) {
						break;
					}
				}				
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	public ArrayList<String> queryContent(String sql) {
		return queryContent(sql, null);
	}
	
	/**
	 * Builds one "msgid|content" string per row. A row that fails is logged and skipped, because
	 * moveToNext runs outside the try.
	 */
	private ArrayList<String> queryContent(String sql, String[] selectionArgs) {
		ArrayList<String> result = new ArrayList<String>();
		
		prepareDB();
		synchronized(this) {
			if (TextUtils.isEmpty(sql)) {
				sql = "SELECT * FROM messages ORDER BY sent DESC";
				selectionArgs = null;
			}
	
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				while(!cursor.isAfterLast()) {
					try {	
						result.add(cursor.getString(cursor.getColumnIndex("msgid")) + "|" + 
								   cursor.getString(cursor.getColumnIndex("content")));
					} catch (Exception e) {
						Log.w(Config.APP_LOG_TAG, "[Message:queryContent]Found bad cloumn index:" + cursor.getColumnIndex("content"));
					}
					
					cursor.moveToNext();
				}					
				cursor.close();
			} else {
				Log.d(Config.APP_LOG_TAG, "[Message:queryContent]Found nothing");
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return result;
	}	
	
	public void saveTemp(String owner, String msgid, String gid, String content) {
		
		// A msgid such as "~abc" deletes the stored message abc for owner. Any other msgid is
		// saved with content as its JSON body and status READ, through the non-operation path of
		// save.
		if (msgid.startsWith("~")) {
			// If the message id starts with '~', remove the message it refers to
			msgid = msgid.substring(1);
			this.cleanMsg(owner, msgid);
		} else {
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("body", content);
			temp.put("msgid", msgid);
			temp.put("owner", owner);		
			
			// save as own message (status = READ)
			this.save(temp, true);
		}
	}
	
	public String save(HashMap<String, String> msg) {		
		return save(msg, false);
	}
	
	public HashMap<String, String> parse(String msg) {
		// Maps the JSON keys type, name, id and sender to the columns type, cate, cateid and
		// sender, using "" for absent keys, and maps ctd to sent. Example:
		// {"type":"g","id":"7","ctd":1500} gives type=g, cateid=7, cate="", sender="",
		// sent="1500". On a JSON error the map holds whatever was set before the error, possibly
		// nothing.
		HashMap<String, String> result = new HashMap<String, String>();
		
		HashMap<String, String> fieldMapping = new HashMap<String, String>();
		fieldMapping.put("type", "type");
		fieldMapping.put("name", "cate");
		fieldMapping.put("id", "cateid");
		fieldMapping.put("sender", "sender");
		
		try {
			JSONObject object = new JSONObject(msg);
			
			for (String key : fieldMapping.keySet()) {
				if (object.has(key)) {
					result.put(fieldMapping.get(key), object.getString(key));
				} else {
					result.put(fieldMapping.get(key), "");
				}
			}
			
			result.put("sent", object.has("ctd") ? (object.getLong("ctd") + "") : "");
		} catch (JSONException e) {
			Log.w(Config.APP_LOG_TAG, "[Message:parse]Got exception when parsing message " + e.getMessage());
		}
		
		return result;
	}
	
	public boolean isOperationMsg(String operation) {
		// Null, empty and "[]" mean no operations. Any other text, even invalid JSON, sends save
		// down the operation path, where a parse error is only logged.
		if (TextUtils.isEmpty(operation) || operation.equals("[]"))
			return false;
		
		return true;
	}
	
	public String save(HashMap<String, String> msg, boolean myself) {
		// Returns the message's cateid, or "" when it has none or when msg carries operations.
		String gid = "";
		
		// 0. Pre-handle the msg
		String body = msg.get("body");
		ContentValues columnData = new ContentValues();
		
		columnData.put("content", body);		
		
		prepareDB();
		
		// handle for the "operation"
		String operation = msg.get("operation");
		Log.d(Config.APP_LOG_TAG, "[Message:save] operationStr=" + operation);
		if (isOperationMsg(operation)) { 
			try {
				// Each withdraw entry sets every row whose msgid equals its mid, across all
				// owners, to this body as content and to status READ. Entries of other types are
				// skipped. An exception, such as an entry without mid, abandons the rest of the
				// array.
				JSONArray array = new JSONArray(operation);
				
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					String operationType = object.getString("type");
					
					if (operationType.equals("withdraw")) {
						String msgid = object.getString("mid");
						
						if (!TextUtils.isEmpty(msgid)) {
							synchronized(this) {								
								columnData.put("status", Message.STATUS_READ);
								database.updateWithOnConflict(SQL_DB_TABLE_MESSAGES, 
					    					 columnData, 
					    					 "msgid = ?", 
					    					 new String[] {  
												msgid 
											},
					    					SQLiteDatabase.CONFLICT_IGNORE);
								
								// Sends one event for each withdrawn msgid, tagged "self" when
								// myself is true.
								Helper.emitAppEvent(context, "updateInfo", "msg", msgid + "|" + body, 
										(myself ? "self" : ""));
							}
						} else {
							Log.w(Config.APP_LOG_TAG, "[Message:withdraw] NOTHING");
						}
					}
				}
			} catch (Exception e) {
				Log.w(Config.APP_LOG_TAG, "[Message:operation]Got exception when operating message " + e.getMessage());				
			}
		} else {		
			// 1. Generate ContentValues
			Long received = System.currentTimeMillis();
			
			// Own messages are stored as read and received ones as unread.
			if (myself) {
				columnData.put("status", Message.STATUS_READ);
			} else {
				columnData.put("status", Message.STATUS_UNREAD);
			}
			
			HashMap<String, String> parsedResult = parse(body);
			// Parsed fields go in after content and status; owner, msgid, received and sent are
			// set after them.
			for (String key : parsedResult.keySet()) {
				columnData.put(key, parsedResult.get(key));
			}
			// msg must carry a non-null owner, which is upper-cased to match the queries.
			columnData.put("owner", msg.get("owner").toUpperCase());
			columnData.put("msgid", msg.get("msgid"));			
			columnData.put("received", received);
			
			// sent falls back to the receive time when ctd is missing or is not a number.
			if (TextUtils.isEmpty(parsedResult.get("sent"))) {
				columnData.put("sent", received);
			} else {			
				try {
					columnData.put("sent", Long.parseLong(parsedResult.get("sent"), 10));
				} catch (Exception e) {
					Log.w(Config.APP_LOG_TAG, "[Message:save] parseLong 'sent' failed, " + parsedResult.get("sent"));
					columnData.put("sent", received);
				}
			}		
			
			if (!TextUtils.isEmpty(columnData.getAsString("cateid"))) {
				gid = columnData.getAsString("cateid");
			}
			
			synchronized(this) {
				try {				
					// Deleting and then inserting replaces any earlier copy of the same msgid for
					// this owner. The event is sent only when nothing was deleted, so a message
					// delivered again is stored again without a second notification.
					int deletedCount = database.delete(SQL_DB_TABLE_MESSAGES, 
							 				   "msgid=? AND owner=?", 
							 				   new String[] {
							 						String.valueOf(columnData.get("msgid")),
							 						String.valueOf(columnData.get("owner"))
							 				   });					
					
					database.insert(SQL_DB_TABLE_MESSAGES, null, columnData);
					
					Log.w(Config.APP_LOG_TAG, "[Message:save]deletedCount = " + deletedCount);
					
					if (deletedCount == 0) {
						Helper.emitAppEvent(context, "updateInfo", "msg", msg.get("msgid") + "|" + body, 
								(myself ? "self" : ""));
					}
					
				} catch (Exception e) {
					Log.w(Config.APP_LOG_TAG, "[Message:save]Got exception when insert message " + e.getMessage());
				}
			}
		}
		
		return gid;
	}
	
	@Override
	public void finalize() {
		Log.d(Config.APP_LOG_TAG, "[Message:finalize] Message Instance");
		
		try {
			if (database != null && database.isOpen()) {
				database.close();
			}
		} catch (Exception e) {
			Log.w(Config.APP_LOG_TAG, "[Message:finalize]Got exception when finalizing message " + e.getMessage());
		}
	}
}
