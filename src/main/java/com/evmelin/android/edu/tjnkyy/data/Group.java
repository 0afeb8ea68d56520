/*
 * Keeps a local SQLite cache of the chat groups each user belongs to, filled from a server RPC and
 * read back as string maps. update fetches the list on a background thread through retrieve.
 * save(owner, JSONArray) then blanks owners with clean and writes each group through save(owner,
 * String), which renames server keys with toHashMap. Reads go through query, which turns each row
 * into a map whose id is the group uid. The single instance and the static MagicSQLite helper come
 * from getInstance; prepareDB opens the database handle lazily and finalize closes it.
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
import com.evmelin.android.edu.tjnkyy.auth.Authentication;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    private static Group instance;
    private final String LOG_TAG = Config.APP_LOG_TAG;
    private MagicContext magicContext;
    private Context context;
    private SQLiteDatabase database;
    /**
     * Static and only assigned inside getInstance, so prepareDB works only after getInstance has
     * run at least once.
     */
    private static MagicSQLite magicSQLite;

    public static final String SQL_DB_NAME = "groups.db";
    public static final int SQL_DB_VERSION = 1;
    public static final String SQL_DB_TABLE_GROUP = "groups";
    /**
     * Holds two statements: the groups table keyed by the uid-owner composite id, and an index on
     * owner for the per-owner reads.
     */
    public static final String SQL_DB_SETUP =
        "CREATE TABLE IF NOT EXISTS " +
            SQL_DB_TABLE_GROUP + " (" +
            "id VARCHAR(256) primary key, " +        /* <UID>-<USER> */
            "uid VARCHAR(64), " +
            "name VARCHAR(128), " +
            "status VARCHAR(16), " +
            "creator VARCHAR(128), " +
            "created VARCHAR(32), " +
            "owner VARCHAR(128), " +   /* <USER> */
            "members TEXT);" +
        "CREATE INDEX IF NOT EXISTS idx_owner ON groups(owner);";

    /**
     * Handed to MagicSQLite as the upgrade statement; it drops the groups table together with
     * every cached row.
     */
    public static final String SQL_DB_UPGRADE =
        "DROP TABLE IF EXISTS " + SQL_DB_TABLE_GROUP;


    /**
     * Synchronized so concurrent first calls create one Group and one MagicSQLite; later calls
     * return the first instance whatever context they pass.
     */
    public static synchronized Group getInstance(Context context) {
        if(null == instance) {
            instance = new Group(context);
            magicSQLite = new MagicSQLite(context, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_UPGRADE);
        }

        return instance;
    }

    /**
     * Reopens the handle whenever it is null or has been closed, so each database method calls
     * this before touching database.
     */
    private void prepareDB() {
        if((null == database) || !database.isOpen()) {
            database = magicSQLite.toSet();
        }
    }

    /* Quotes a value as an SQL string literal */
    private static String quote(String value) {
        // String.valueOf turns null into the text null, and sqlEscapeString wraps the value in
        // single quotes and doubles inner quotes, e.g. it's becomes 'it''s'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


    public Group(Context context) {
        this.context = context;
        magicContext = new MagicContext(context);
    }

    /**
     * Blocking network call: POSTs the auth parameters and app headers to the group endpoint of
     * the cache site and returns the raw response body, which is why update calls it off the
     * calling thread.
     */
    public String retrieve(final Authentication auth, Config config) {
        String url = config.getMainSiteCache() + "rpc/data/group/all/";
        HashMap<String, String> param = auth.getHttpParam();

        String result = MagicUtils.httpPost(url, param, config.makeHttpHeader());

        return result;
    }

    /**
     * Starts a new thread and returns at once; the table only changes, and update events only
     * fire, when the response is non-empty, errcode is "0" and a data field parses as a JSON
     * array.
     */
    public void update(final Authentication auth, final Config config) {
        Thread thread = new Thread() {
            public void run() {
                String groupData = retrieve(auth, config);
                if(!TextUtils.isEmpty(groupData)) {
                    HashMap<String, String> result = Helper.parseBizJSON(groupData);
                    if(result.get("errcode").equals("0") && result.containsKey("data")) {
                        try {
                            JSONArray groups = new JSONArray(result.get("data"));
                            // Replaces the cached set for this user: save blanks owners first,
                            // then writes each group.
                            save(auth.getName(), groups);
                        } catch(JSONException ex) {
                            Log.w(Config.APP_LOG_TAG, "[Group:update]Got exception when updating groups " + ex.getMessage());
                        }
                    }
                }
            }
        };

        thread.start();
    }

    public HashMap<String, String> get(String owner, String gid) {
        // Owner is upper-cased to match how save stores it; gid is compared with the uid column,
        // not the composite id. Returns null when nothing matches, else the first row.
        ArrayList<HashMap<String, String>> result = query(
            "SELECT * FROM " + SQL_DB_TABLE_GROUP + " WHERE owner=" + quote(owner.toUpperCase()) + " " +
            "AND uid=" + quote(gid)
        );
        return (result.size() > 0) ? result.get(0) : null;
    }

    /**
     * Rows for one owner, upper-cased for the match, sorted by group name.
     */
    public ArrayList<HashMap<String, String>> get(String owner) {
        return query(
            "SELECT * FROM " + SQL_DB_TABLE_GROUP + " WHERE owner=" + quote(owner.toUpperCase()) + " ORDER BY name ASC"
        );
    }

    /**
     * Serialises the owner's groups as a JSON array of flat objects; a row that fails to convert
     * is dropped, and no groups gives [].
     */
    public String getJSON(String owner) {
        JSONArray json = new JSONArray();
        ArrayList<HashMap<String, String>> groups = get(owner);
        for(int i = 0; i < groups.size(); i++) {
            try {
                JSONObject jo = new JSONObject(groups.get(i));
                json.put(jo);
            } catch (Exception ex) {

            }
        }

        return json.toString();
    }

    /**
     * A null or empty sql lists every group, newest id first. Each row becomes a map with keys id,
     * name, owner, creator, status, created and members, where id carries the uid column and owner
     * is upper-cased.
     */
    public ArrayList<HashMap<String, String>> query(String sql) {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        prepareDB();

        String qsql = TextUtils.isEmpty(sql) ? "SELECT * FROM " + SQL_DB_TABLE_GROUP + " ORDER BY id DESC" : sql;

        Cursor cursor = database.rawQuery(qsql, null);

        if(null != cursor) {
            if(cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    HashMap<String, String> group = new HashMap<>();
                    group.put("id", cursor.getString(cursor.getColumnIndex("uid")));        /* uid is returned as id */
                    group.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    group.put("owner", cursor.getString(cursor.getColumnIndex("owner")).toUpperCase());
                    group.put("creator", cursor.getString(cursor.getColumnIndex("creator")));
                    group.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    group.put("created", cursor.getString(cursor.getColumnIndex("created")));
                    group.put("members", cursor.getString(cursor.getColumnIndex("members")));

                    result.add(group);

                    cursor.moveToNext();
                }
            }
        }

        return result;
    }

    /**
     * Sets owner to an empty string on every row of the table, so owner-filtered reads return
     * nothing until save writes the groups again; rows are kept, not deleted.
     */
    public void clean(String owner) {
        prepareDB();
        try {
            ContentValues rows = new ContentValues();
            rows.put("owner", "");

            database.updateWithOnConflict(SQL_DB_TABLE_GROUP, rows, null, null, SQLiteDatabase.CONFLICT_IGNORE);
        } catch(Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Group:setStatus]Got exception when cleaning group " + ex.getMessage());
        }
    }

    /**
     * Changes the status of the row matching owner and uid, then fires the update events; a
     * failure is only logged and fires no events.
     */
    public void setStatus(String owner, String gid, String status) {
        prepareDB();
        try {
            ContentValues rows = new ContentValues();
            rows.put("status", status);

            database.updateWithOnConflict(
                    SQL_DB_TABLE_GROUP, rows, "owner = ? and uid = ?", new String[]{owner, gid}, SQLiteDatabase.CONFLICT_IGNORE
            );

            emitUpdateInfo();
        } catch(Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Group:setStatus]Got exception when configing group " + ex.getMessage());
        }
    }

    /**
     * Returns an empty string when no row matches, otherwise the stored status, which is null for
     * rows written by save since it sets no status.
     */
    public String getStatus(String owner, String gid) {
        String status = "";

        ArrayList<HashMap<String, String>> group = query(
            "SELECT * FROM " +
            SQL_DB_TABLE_GROUP +
            " WHERE owner=" + quote(owner) + " and uid=" + quote(gid)
        );

        if(group.size() > 0) {
            status = group.get(0).get("status");
        }

        return status;
    }

    /**
     * Writes one group given as the server's JSON object text.
     */
    public void save(String owner, String jsonString) {
        prepareDB();
        HashMap<String, String> fields = toHashMap(jsonString);
        try {
            ContentValues rows = new ContentValues();
            for(String k : fields.keySet()) {
                rows.put(k, fields.get(k));
            }

            // Example: uid 42 and owner u7 give owner column U7 and id 42-u7; the id keeps the
            // owner's original case.
            rows.put("owner", owner.toUpperCase());
            rows.put("id", rows.getAsString("uid") + "-" + owner);

            // CONFLICT_IGNORE makes the insert a no-op when a row with this id already exists.
            database.insertWithOnConflict(SQL_DB_TABLE_GROUP, null, rows, SQLiteDatabase.CONFLICT_IGNORE);
            database.updateWithOnConflict(SQL_DB_TABLE_GROUP, rows, null, null, SQLiteDatabase.CONFLICT_IGNORE);

        } catch(Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Group:save]Got exception when saving group " + ex.getMessage());
        }
    }

    /**
     * Builds the chat-info JSON that Message.parse reads: type group, name, id as the group uid,
     * blank sender and content, and ctd 0. Returns null if building fails.
     */
    public String toMessage(HashMap<String, String> group) {
        String result = null;
        try {
            JSONObject chatinfo = new JSONObject();
            chatinfo.put("type", "group");
            chatinfo.put("name", group.get("name"));
            chatinfo.put("id", group.get("id"));
            chatinfo.put("sender", "");
            chatinfo.put("content", "");
            chatinfo.put("ctd", 0);

            result = chatinfo.toString();
        } catch (Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Group:toMessage]Got exception when converting message " + ex.getMessage());
        }

        return result;
    }

    /**
     * Renames server keys to column names: _id to uid, ctd to created, groupname to name, creator
     * and members unchanged. Missing keys become empty strings, and text that is not a JSON object
     * yields an empty map.
     */
    public HashMap<String, String> toHashMap(String groupString) {
        HashMap<String, String> result = new HashMap<>();
        HashMap<String, String> maps = new HashMap<>();

        maps.put("_id", "uid");
        maps.put("ctd", "created");
        maps.put("creator", "creator");
        maps.put("members", "members");
        maps.put("groupname", "name");

        try {
            JSONObject group = new JSONObject(groupString);
            for(String key : maps.keySet()) {
                if(group.has(key)) {
                    result.put(maps.get(key), group.getString(key));
                } else {
                    result.put(maps.get(key), "");
                }
            }
        } catch (JSONException ex) {
        }

        return result;
    }

    /**
     * Blanks owners, then saves each array element as JSON text. An element that throws ends the
     * loop and leaves later groups unsaved, but the update events still fire.
     */
    public void save(String owner, JSONArray groups) {
        try {
            clean(owner);
            for(int i=0; i < groups.length(); i++) {
                save(owner, groups.getString(i));
            }
        } catch (Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Group:save]Got exception when saving groups " + ex.getMessage());
        }

        emitUpdateInfo();
    }


    /**
     * Emits two app events through Helper: one tagged group, and one tagged msg with an empty
     * payload.
     */
    public void emitUpdateInfo() {
        Helper.emitAppEvent(context, "updateInfo", "group");
        Helper.emitAppEvent(context, "updateInfo", "msg", "");
    }

    /**
     * Closes the shared handle if it is open; prepareDB opens a new one on the next use.
     */
    public void finalize() {
        try {
            if(null != database && database.isOpen()) {
                database.close();
            }
        } catch (Exception ex) {
            Log.w(Config.APP_LOG_TAG, "[Group:finalize]Got exception when finalizing groups " + ex.getMessage());
        }
    }
}
