/*
 * Stores chat messages per owner in an SQLite table and notifies the app through Helper events
 * when they change. save parses each JSON message body with parse into columns, replaces any
 * stored message with the same msgid and owner, and keeps the raw body in content. Reads go
 * through query, which maps rows to string maps, or queryContent, which returns only the raw
 * bodies. Database work after prepareDB runs inside synchronized(this) on the single instance from
 * getInstance, and owners are stored and matched upper-cased.
 */
package com.evmelin.android.edu.tjnkyy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.Helper;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.utils.MagicSQLite;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private static Message instance;
    private final String LOG_TAG = Config.APP_LOG_TAG;
    private Context context;
    private SQLiteDatabase database;
    /**
     * Only assigned in getInstance; prepareDB depends on it.
     */
    private static MagicSQLite magicSQLite;

    /**
     * saveTemp stores TEMP, save defaults to UNREAD or to READ for own messages, and the unread
     * count and readUnreadByUser select on UNREAD.
     */
    public static final String STATUS_READ = "";
    public static final String STATUS_UNREAD = "UNREAD";
    public static final String STATUS_TEMP = "TEMP";
    public static final String STATUS_DISCARD = "DISCARD";

    public static final String SQL_DB_NAME = "messages.db";
    public static final int SQL_DB_VERSION = 2;
    public static final String SQL_DB_TABLE_MESSAGES = "messages";
    public static final String SQL_DB_SETUP =
        "CREATE TABLE IF NOT EXISTS " +
            SQL_DB_TABLE_MESSAGES + " (" +
            "id INTEGER primary key autoincrement, " +
            "msgid VARCHAR(64), " +
            "type VARCHAR(32), " +
            "status VARCHAR(32), " +
            "cate VARCHAR(128), " +
            "cateid VARCHAR(128), " +
            "sender VARCHAR(128), " +
            "owner VARCHAR(128), " +
            "content TEXT, " +
            "received INTEGER, " +
            "sent INTEGER);" +
        "CREATE INDEX IF NOT EXISTS idx_msgid ON messages(msgid);" +
        "CREATE INDEX IF NOT EXISTS idx_owner ON messages(owner);" +
        "CREATE INDEX IF NOT EXISTS idx_type ON messages(type);" +
        "CREATE INDEX IF NOT EXISTS idx_sent ON messages(sent);";

    /**
     * Passed to MagicSQLite as the upgrade SQL for version 2: adds the status column and its index
     * to an existing table.
     */
    public static final String SQL_DB_CLEANUP =
        "ALTER TABLE messages ADD status VARCHAR(32);" +
        "CREATE INDEX IF NOT EXISTS idx_status ON messages(status);";

    /**
     * Synchronized so one Message and one MagicSQLite exist; later calls return the first instance
     * whatever context they pass.
     */
    public static synchronized Message getInstance(Context context) {
        if(null == instance) {
            Log.d(Config.APP_LOG_TAG, "[Message:getInstance]To create Message...");
            instance = new Message(context);
            magicSQLite = new MagicSQLite(context, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_CLEANUP);
        }
        return instance;
    }

    private void prepareDB() {
        if((null == database) || !database.isOpen()) {
            database = magicSQLite.toSet();
        }
    }

    /* Quotes a value as an SQL string literal */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    public Message(Context context) {
        this.context = context;
    }

    public boolean isExist(String msgId) {
        ArrayList<String> msgs = queryContent(
            "SELECT msgid FROM " + SQL_DB_TABLE_MESSAGES + " WHERE msgid=" + quote(msgId)
        );
        return (msgs.size() > 0);
    }

    /**
     * Deletes the owner's messages for one group id and returns true when the delete ran without
     * error. The update event fires even when it fails.
     */
    public boolean cleanGroupMsg(String owner, String gid) {
        boolean result = false;

        prepareDB();
        synchronized(this) {
            String sql =
                    "DELETE FROM " +
                    SQL_DB_TABLE_MESSAGES +
                    " WHERE owner=" + quote(owner.toUpperCase()) +
                    " AND cateid=" + quote(gid) +
                    ";"
                ;

            System.out.println("sql=" + sql);
            try {
                database.delete(SQL_DB_TABLE_MESSAGES, "owner=" + quote(owner.toUpperCase()) + " AND cateid=" + quote(gid), null);
                result = true;
            } catch (Exception ex) {
                Log.w(Config.APP_LOG_TAG, "[Message:cleanGroupMsg]Got exception when cleaning group messages " + ex.getMessage());
                ex.printStackTrace();

            }
        }

        Helper.emitAppEvent(context, "updateInfo", "msg", "");

        return result;
    }

    /**
     * One row per conversation, i.e. per type and cateid pair, with conversations ordered by sent
     * time, newest first.
     */
    public ArrayList<HashMap<String, String>> queryLastContentByUser(String owner) {
        return query(
            "SELECT * FROM " + SQL_DB_TABLE_MESSAGES +
            " WHERE owner=" + quote(owner.toUpperCase()) +
            " GROUP BY type, cateid" +
            " ORDER BY sent DESC"
        );
    }

    /**
     * Like queryLastContentByUser but over UNREAD rows only, with an extra count column giving
     * each conversation's unread total; query copies it into the map key count.
     */
    public ArrayList<HashMap<String, String>> queryUnreadCountByUser(String owner) {
        return query(
            "SELECT *, count(*) as count FROM " + SQL_DB_TABLE_MESSAGES +
            " WHERE status='" + STATUS_UNREAD + "'" +
            " AND owner=" + quote(owner.toUpperCase()) +
            " GROUP BY type, cateid" +
            " ORDER BY sent DESC"
        );
    }

    /**
     * Marks the owner's UNREAD messages read. An empty or * msgType covers every type, and cateid
     * narrows only when a type is given, e.g. type group with cateid * marks all unread group
     * messages. Emits a read event with the type and cateid afterwards.
     */
    public void readUnreadByUser(String owner, String msgType, String cateid) {
        prepareDB();
        synchronized (this) {
            String sql =
                    "UPDATE " + SQL_DB_TABLE_MESSAGES + " SET status='" + STATUS_READ + "'" +
                            " WHERE owner=" + quote(owner.toUpperCase()) +
                            " AND status='" + STATUS_UNREAD + "' ";
            if(!TextUtils.isEmpty(msgType) && !msgType.equals("*")) {
                sql += " AND type=" + quote(msgType);
                if(!TextUtils.isEmpty(cateid) && !cateid.equals("*")) {
                    sql += " AND cateid=" + quote(cateid) + " ";
                }
            }

            Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] " + sql);

            // rawQuery carries the UPDATE; the cursor is moved and closed so the statement is
            // stepped and its resources released.
            Cursor cursor = database.rawQuery(sql, null);
            if(null != cursor && cursor.moveToFirst()) {
                cursor.close();
            } else {
                Log.w(Config.APP_LOG_TAG, "[Message:readUnreadByUser] query failed");
                if(null != cursor) cursor.close();
            }
        }

        Helper.emitAppEvent(context, "updateInfo", "read", msgType, cateid);
    }

    /**
     * Pages through one conversation newest first: index is the number of rows skipped and amount
     * the page size, so index 20 and amount 10 gives the 21st to 30th newest. Returns raw message
     * bodies.
     */
    public ArrayList<String> queryCoutentByUserType(String owner, String type, String cateid, int index, int amount) {
        return queryContent(
            "SELECT * FROM " + SQL_DB_TABLE_MESSAGES +
            " WHERE owner=" + quote(owner.toUpperCase()) +
            " AND type=" + quote(type) +
            " AND cateid=" + quote(cateid) +
            " ORDER BY sent DESC" +
            " limit " + index + "," + amount
        );
    }

    /**
     * A null or empty sql lists every message, newest id first. Any error while reading rows is
     * swallowed and the rows read so far are returned.
     */
    public ArrayList<HashMap<String, String>> query(String sql) {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        prepareDB();
        synchronized (this) {
            String qsql = TextUtils.isEmpty(sql) ? "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " ORDER BY id DESC" : sql;
            Cursor cursor = database.rawQuery(qsql, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    try {
                        while (!cursor.isAfterLast()) {
                            HashMap<String, String> msg = new HashMap<>();
                            msg.put("type", cursor.getString(cursor.getColumnIndex("type")));
                            msg.put("cate", cursor.getString(cursor.getColumnIndex("cate")));
                            msg.put("cateid", cursor.getString(cursor.getColumnIndex("cateid")));
                            msg.put("sender", cursor.getString(cursor.getColumnIndex("sender")));
                            msg.put("received", cursor.getString(cursor.getColumnIndex("received")));
                            msg.put("sent", cursor.getString(cursor.getColumnIndex("sent")));
                            msg.put("content", cursor.getString(cursor.getColumnIndex("content")));
                            msg.put("status", cursor.getString(cursor.getColumnIndex("status")));

                            // Only queries that select count supply it; with SELECT *, count
                            // follows the eleven table columns, so its index is 11 and passes the
                            // > 0 test.
                            int countIndex = cursor.getColumnIndex("count");
                            if (countIndex > 0) {
                                msg.put("count", cursor.getString(countIndex));
                            }

                            result.add(msg);

                            cursor.moveToNext();
                        }
                    } catch (Exception ex) {
                    }
                }

                cursor.close();
            }

            return result;
        }
    }

    /**
     * Returns only the content column of each row; a row whose content cannot be read is logged
     * and skipped, so the query must select content.
     */
    public ArrayList<String> queryContent(String sql) {
        ArrayList<String> result = new ArrayList<>();

        prepareDB();
        synchronized (this) {
            String qsql = TextUtils.isEmpty(sql) ? "SELECT * FROM " + SQL_DB_TABLE_MESSAGES + " ORDER BY id DESC" : sql;
            Cursor cursor = database.rawQuery(qsql, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    while(!cursor.isAfterLast()) {
                        try {
                            result.add(cursor.getString(cursor.getColumnIndex("content")));
                        } catch(Exception ex) {
                            Log.w(Config.APP_LOG_TAG, "[Message:queryContent]Found bad cloumn index:" + cursor.getColumnIndex("content"));
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }

            return result;
        }
    }

    /**
     * Keeps an outgoing group message locally as TEMP, with a body shaped like a received group
     * message whose sender is the owner and id is gid. A msgid becomes ~ plus the id, e.g. m1
     * gives ~m1; without one every call uses FAILED-MESSAGE, so each call replaces the owner's
     * previous one.
     */
    public void saveTemp(String owner, String msgid, String gid, String content) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("type", "group");
        fields.put("name", "");
        fields.put("status", STATUS_TEMP);
        fields.put("sender", owner);
        fields.put("id", gid);
        fields.put("content", content);

        String body = "";
        try {
            JSONObject json = new JSONObject(fields);
            body = json.toString();
        } catch(Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Message:saveTemp]Got exception when saving temp message " + ex.getMessage());
        }

        params.put("body", body);
        params.put("msgid", (TextUtils.isEmpty(msgid) ? "FAILED-MESSAGE" : "~" + msgid));
        params.put("owner", owner);
        params.put("status", STATUS_TEMP);

        save(params);
    }

    /**
     * Stores a received message as unread unless params carries a status.
     */
    public void save(HashMap<String, String> params) {
        save(params, false);
    }

    /**
     * Maps body keys to columns: type, name to cate, id to cateid, sender; absent keys become
     * empty. ctd becomes sent as decimal text, or empty when absent. A JSON error is logged and
     * the fields mapped so far are returned.
     */
    public HashMap<String, String> parse(String msg) {
        HashMap<String, String> msgFields = new HashMap<>();
        HashMap<String, String> msgKeys = new HashMap<>();
        msgKeys.put("type", "type");
        msgKeys.put("name", "cate");
        msgKeys.put("id", "cateid");
        msgKeys.put("sender", "sender");

        try {
            JSONObject json = new JSONObject(msg);
            for(String k : msgKeys.keySet()) {
                if(json.has(k)) {
                    msgFields.put(msgKeys.get(k), json.getString(k));
                } else {
                    msgFields.put(msgKeys.get(k), "");
                }
            }
            msgFields.put("sent", json.has("ctd") ? "" + json.getLong("ctd") : "");
        } catch(JSONException ex) {
            Log.w(Config.APP_LOG_TAG, "[Message:parse]Got exception when parsing message " + ex.getMessage());
        }

        return msgFields;
    }

    /**
     * self marks the message read on arrival; a "status" param (saveTemp) is stored as given.
     * When ctd is absent or unparsable, the sent time falls back to the time of receipt.
     */
    public void save(HashMap<String, String> params, boolean self) {
        String msg = params.get("body");
        Long time = System.currentTimeMillis();

        ContentValues cv = new ContentValues();
        cv.put("status", params.containsKey("status") ? params.get("status") : (self ? STATUS_READ : STATUS_UNREAD));
        HashMap<String, String> fields = parse(msg);
        for(String k : fields.keySet()) {
            cv.put(k, fields.get(k));
        }
        // The whole raw body is stored as content, which queryContent hands back.
        cv.put("content", msg);
        cv.put("owner", params.get("owner").toUpperCase());
        cv.put("msgid", params.get("msgid"));
        // received is always the local time in milliseconds; sent is the message's ctd when it
        // parses as a base-10 long, e.g. ctd 1500 gives sent 1500.
        cv.put("received", time);

        if(TextUtils.isEmpty(fields.get("sent"))) {
            cv.put("sent", time);
        } else {
            try {
                cv.put("sent", Long.parseLong(fields.get("sent"), 10));
            } catch (Exception ex) {
                cv.put("sent", time);
            }
        }

        prepareDB();
        synchronized (this) {
            try {
                // Deleting the same msgid and owner before inserting makes a repeated message
                // replace the stored one instead of duplicating it; failures are only logged.
                database.delete(
                        SQL_DB_TABLE_MESSAGES,
                        "msgid=" + quote(cv.getAsString("msgid")) + " AND owner=" + quote(cv.getAsString("owner")),
                        null
                );
                database.insert(SQL_DB_TABLE_MESSAGES, null, cv);
            } catch (Exception ex) {
                Log.w(Config.APP_LOG_TAG, "[Message:parse]Got exception when insert message " + ex.getMessage());
            }
        }

        // Fires after storing, with the raw body and self as the last argument for own messages,
        // empty otherwise.
        Helper.emitAppEvent(context, "updateInfo", "msg", msg, (self ? "self" : ""));
    }

    /**
     * Closes the shared handle if open; prepareDB opens a new one on the next call.
     */
    public void finalize() {
        Log.d(Config.APP_LOG_TAG, "[Message:finalize] Message Instance");

        try {
            if(null != database && database.isOpen()) {
                database.close();
            }
        } catch (Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Message:finalize]Got exception when finalizing message " + ex.getMessage());
        }
    }
}
