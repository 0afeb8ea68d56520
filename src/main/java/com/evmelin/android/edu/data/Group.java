/*
 * Caches each user's chat groups in the SQLite table "groups" of groups.db, one row per group and
 * owner under the text key uid-owner. update fetches the list on a background thread through
 * retrieve and hands it to save(owner, JSONArray), which blanks the owner's old rows with clean
 * and writes each group through toHashMap and save(owner, String). The get, getJSON and getStatus
 * readers build SQL for query, which turns rows into maps whose "id" is the group uid. All
 * database work goes through one handle kept open by prepareDB, and setStatus and the bulk save
 * send "updateInfo" events for "group" and "msg".
 */
package com.evmelin.android.edu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;
import com.evmelin.android.edu.auth.Authentication;

import java.util.ArrayList;
import java.util.HashMap;

import net.fennono.android.utils.MagicContext;
import net.fennono.android.utils.MagicSQLite;
import net.fennono.android.utils.MagicUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    private final String LOG_TAG = Config.APP_LOG_TAG;

    private static Group instance;

    private Context context;

    private MagicContext magicContext;
    /**
     * Static and created only in getInstance, so prepareDB needs getInstance to have run once,
     * even for instances made with the public constructor.
     */
    private static MagicSQLite magicSQLite;
    /**
     * One handle reused by every method; query does not close it, and finalize does.
     */
    private SQLiteDatabase database;

    public static final int SQL_DB_VERSION = 1;
    public static final String SQL_DB_NAME = "groups.db";
    public static final String SQL_DB_TABLE_GROUP = "groups";

    /**
     * id is the text key uid + "-" + owner built by save, so the same group can have one row per
     * owner.
     */
    public static final String SQL_DB_SETUP =
            "CREATE TABLE IF NOT EXISTS " + SQL_DB_TABLE_GROUP + " ("
                    + "id VARCHAR(256) primary key, uid VARCHAR(64), name VARCHAR(128), "
                    + "status VARCHAR(16), creator VARCHAR(128), created VARCHAR(32), owner VARCHAR(128), members TEXT"
                    + ");"
                    + "CREATE INDEX IF NOT EXISTS idx_owner ON "+SQL_DB_TABLE_GROUP+"(owner);"
            ;

    public static final String SQL_DB_UPGRADE =
            "DROP TABLE IF EXISTS " + SQL_DB_TABLE_GROUP
            ;

    /**
     * Synchronized so the instance and its database helper are created once; the context of the
     * first call is kept and later ones are ignored.
     */
    public static synchronized Group getInstance(Context context) {
        if (instance == null) {
            instance = new Group(context);
            magicSQLite = new MagicSQLite(context, Group.SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_UPGRADE);
        }
        return instance;
    }

    public Group(Context context) {
        this.context = context;
        magicContext = new MagicContext(context);
    }

    private void prepareDB() {
        // Reopens through magicSQLite.toSet() when there is no handle yet or it was closed; reads
        // use this handle too.
        if (database == null || !database.isOpen()) {
            database = magicSQLite.toSet();
        }
    }

    public String retrieve(final Authentication authentication, final Config config) {
        String groupUrl = config.getMainSiteCache() + "rpc/data/group/all/";

        final HashMap<String, String> param = authentication.getHttpParam();
        // Unlike Contact.retrieve, the name is sent as stored, not upper-cased, together with the
        // stored token; the call is synchronous.
        param.put("name", authentication.getName()); 
        param.put("token", authentication.getToken());

        Log.v(LOG_TAG, "Get Groups from "+groupUrl);
        String result = MagicUtils.httpPost(groupUrl, param, config.makeHttpHeader());

        return result;
    }

    public void update(final Authentication authentication, final Config config) {
        new Thread() {
            @Override
            public void run() {
                String result = retrieve(authentication, config);
                if (!TextUtils.isEmpty(result)) {
                    HashMap<String, String> data = Helper.parseBizJSON(result);
                    String errCode = data.get("errcode");
                    // Only errcode "0" with a data entry is saved; data that is not a JSON array
                    // is logged and nothing changes.
                    if (errCode.equals("0") && data.containsKey("data")) {
                        try {
                            String jsonData = data.get("data");
                            JSONArray groups = new JSONArray(jsonData);
                            // The name is passed as stored: save upper-cases it for the owner
                            // column but uses it unchanged in the id.
                            save(authentication.getName(), groups);
                        } catch (JSONException e) {
                            Log.w(Config.APP_LOG_TAG, "[Group:update]Got exception when updating groups " + e.getMessage());
                        }

                    }
                }
            }
        }.start();

    }

    public HashMap<String, String> get(String owner, String groupId) {
        // Returns the first row for this owner and group uid, or null when none matches.
        HashMap<String, String> group = null;
        String whereCause = "SELECT * FROM " + SQL_DB_TABLE_GROUP
                + " WHERE owner="+DatabaseUtils.sqlEscapeString(owner.toUpperCase())
                + " AND uid="+DatabaseUtils.sqlEscapeString(String.valueOf(groupId))
                ;
        ArrayList<HashMap<String, String>> groups = query(whereCause);
        if (groups.size() > 0) {
            group = groups.get(0);
        }

        return group;
    }

    public ArrayList<HashMap<String, String>> get(String owner) {
        String sql = "SELECT * FROM " + SQL_DB_TABLE_GROUP + " WHERE owner="+DatabaseUtils.sqlEscapeString(owner.toUpperCase())+" ORDER BY name ASC";
        return query(sql);
    }

    public String getJSON(String owner) {
        JSONArray groups = new JSONArray();
        ArrayList<HashMap<String, String>> array = get(owner);

        for (int idx = 0; idx < array.size(); idx++) {
            try {
                // A row that fails to convert is left out of the result.
                groups.put(new JSONObject(array.get(idx)));
            } catch (Exception e) {

            }
        }

        return groups.toString();
    }

    public ArrayList<HashMap<String, String>> query(String sql)
    {
        ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();

        prepareDB();

        // An empty or null query lists every row in descending id order. The uid column is
        // returned under the key "id", and the handle stays open.
        sql = TextUtils.isEmpty(sql) ? "SELECT * FROM " + SQL_DB_TABLE_GROUP + " ORDER BY id DESC" : sql;

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                HashMap<String, String> group = new HashMap<String, String> ();
                group.put("id",         cursor.getString(cursor.getColumnIndex("uid")));
                group.put("name",       cursor.getString(cursor.getColumnIndex("name")));
                group.put("owner",      cursor.getString(cursor.getColumnIndex("owner")).toUpperCase());
                group.put("creator",    cursor.getString(cursor.getColumnIndex("creator")));
                group.put("status",     cursor.getString(cursor.getColumnIndex("status")));
                group.put("created",    cursor.getString(cursor.getColumnIndex("created")));
                group.put("members",    cursor.getString(cursor.getColumnIndex("members")));
                groups.add(group);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return groups;
    }

    /**
     * Blanks the owner on this owner's rows, so those groups stop matching their queries until they
     * are saved again.
     */
    public void clean(String owner) {
        prepareDB();
        try {
            ContentValues values = new ContentValues();
            values.put("owner",  "");
            // Rows keep their uid-owner id, so saving the same group again for this owner replaces
            // that row rather than adding one.
            database.updateWithOnConflict(SQL_DB_TABLE_GROUP, values, "owner = ?", new String[]{owner.toUpperCase()}, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Group:setStatus]Got exception when cleaning group " + e.getMessage());
        }
    }

    public void setStatus(String owner, String uid, String status) {
        prepareDB();
        try {
            ContentValues values = new ContentValues();
            values.put("status",  status);
            // The events are sent even when no row matches; only an exception skips them.
            database.updateWithOnConflict(SQL_DB_TABLE_GROUP, values, "owner = ? and uid = ?", new String[]{owner.toUpperCase(), uid}, SQLiteDatabase.CONFLICT_REPLACE);
            Log.d(Config.APP_LOG_TAG, "[Group:setStatus] " + uid + "=" + status);
            emitUpdateInfo();
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Group:setStatus]Got exception when configing group " + e.getMessage());
        }
    }

    public String getStatus(String owner, String uid) {
        // Returns "" when no row matches; a null owner or uid becomes the text "null" through
        // String.valueOf.
        String status = "";
        // Owner is upper-cased here, as in the rows that save stores.
        String sql = "SELECT * FROM " + SQL_DB_TABLE_GROUP + " WHERE owner="+DatabaseUtils.sqlEscapeString(String.valueOf(owner).toUpperCase())+" and uid="+DatabaseUtils.sqlEscapeString(String.valueOf(uid));
        ArrayList<HashMap<String, String>> result = query(sql);
        if (result.size() > 0) {
            status = result.get(0).get("status");
        }
        return status;
    }


    public void save(String owner, String groupJSON) {
        prepareDB();
        // Fields come from toHashMap, so at most its five columns plus owner and id are written.
        HashMap<String, String> group = toHashMap(groupJSON);
        try {
            ContentValues values = new ContentValues();
            for (String name : group.keySet()) {
                values.put(name,  group.get(name));
            }
            values.put("owner",  owner.toUpperCase());
            // For uid "g1" and owner "alice", owner is stored as "ALICE" and id as "g1-alice". If
            // the JSON had no _id, uid is "" and the id is "-alice".
            values.put("id",  values.getAsString("uid") + "-" +owner);
            // Insert with CONFLICT_REPLACE replaces any row with the same id; the update then
            // writes the same values to that id.
            database.insertWithOnConflict(SQL_DB_TABLE_GROUP, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            database.updateWithOnConflict(SQL_DB_TABLE_GROUP, values, "id = ?", new String[]{values.getAsString("id")}, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Group:save]Got exception when saving group " + e.getMessage());
        }
    }

    /**
     * Builds a group entry in message form with empty sender and content and ctd 0; the id is the
     * map's "id", which query fills from uid. Returns null if building fails.
     */
    public String toMessage(HashMap<String, String> group) {
        String tempMsg = null;
        try {
            JSONObject JSON = new JSONObject();
            JSON.put("type",    "group");
            JSON.put("name",    group.get("name"));
            JSON.put("id",      group.get("id"));
            JSON.put("sender",  "");
            JSON.put("content", "");
            JSON.put("ctd",     0);

            tempMsg = JSON.toString();
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Group:toMessage]Got exception when converting message " + e.getMessage());
        }
        return tempMsg;
    }

    /**
     * Maps JSON keys to columns (_id to uid, ctd to created, groupname to name); a missing key
     * stores "", and JSON that does not parse gives an empty map.
     */
    public HashMap<String, String> toHashMap(String groupJSON) {
        HashMap<String, String> group = new HashMap<String, String>();
        HashMap<String, String> fieldNames = new HashMap<String, String>();
        fieldNames.put("_id",           "uid");
        fieldNames.put("ctd",           "created");
        fieldNames.put("creator",       "creator");
        fieldNames.put("members",       "members");
        fieldNames.put("groupname",     "name");

        try {
            JSONObject JSON = new JSONObject(groupJSON);
            for (String jsonName : fieldNames.keySet()) {
                if (JSON.has(jsonName)) {
                    // getString also accepts non-string values and returns them as text, so a
                    // members array is kept as its JSON text.
                    String value = JSON.getString(jsonName);
                    group.put(fieldNames.get(jsonName), value);
                } else {
                    group.put(fieldNames.get(jsonName), "");
                }
            }
        } catch (JSONException e) {
            // keep the fields read so far
        }

        return group;
    }

    /**
     * Clears the owner on this owner's rows, then saves each group again. A failure partway through leaves
     * only the groups saved so far, but the update events are still sent.
     */
    public void save(String owner, JSONArray groups) {
        try {
            clean(owner);

            for (int idx = 0; idx < groups.length(); idx++) {
                // Each entry is taken as text and parsed again by save(owner, String).
                String group = groups.getString(idx);
                save(owner, group);
            }
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Group:save]Got exception when saving groups " + e.getMessage());
        }

        emitUpdateInfo();
    }

    /**
     * Sends only the "group" event; emitUpdateInfo adds the "msg" event with an extra empty
     * argument, as Contact.update does.
     */
    public void emitUpdateGroup(){
        Helper.emitAppEvent(context, "updateInfo", "group");
    }

    public void emitUpdateInfo(){
        Helper.emitAppEvent(context, "updateInfo", "group");
        Helper.emitAppEvent(context, "updateInfo", "msg", "");
    }

    /**
     * Closes the shared handle if it is open; the instance in the static field is not collected
     * while that field refers to it.
     */
    @Override
    public void finalize() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
            }
        } catch (Exception e) {
            Log.w(Config.APP_LOG_TAG, "[Group:finalize]Got exception when finalizing groups " + e.getMessage());
        }
    }


}
