/*
 * Keeps each user's contact list in two places: a JSON string with a version in the shared "EDU"
 * app storage, keyed by the upper-cased user name, and rows of the SQLite table "contact" tagged
 * with an upper-cased owner. update fetches the list on a background thread through retrieve,
 * stores the version and JSON, then emits "updateInfo" events for "contact" and "msg". save
 * rewrites one owner's table rows from a JSONArray, and queryAll and queryContent return the
 * stored content column; both queryContent and save get and close their own database handle.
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

public class Contact {
    private final String LOG_TAG = Config.APP_LOG_TAG;

    /**
     * Prefixes completed by a user key. update always appends the upper-cased name, while getVer
     * appends uid as given, so it finds the version only when uid is already upper case.
     */
    private final String SETTINGS_CONTACT_VER  = "SETTINGS_CONTACT_VER_";
    private final String SETTINGS_CONTACT_DATA = "SETTINGS_CONTACT_DATA_";

    private Context context;
    private MagicContext magicContext;
    private MagicSQLite magicSQLite;

    public static final int SQL_DB_VERSION = 1;
    public static final String SQL_DB_NAME = "contact.db";
    public static final String SQL_DB_TABLE_CONTACTS = "contact";

    /**
     * content holds each contact's full JSON; uid, name and mobile copy fields from it, and owner,
     * which queryAll and save filter on, is indexed.
     */
    public static final String SQL_DB_SETUP =
            "CREATE TABLE IF NOT EXISTS " + SQL_DB_TABLE_CONTACTS
                    + " ("
                    + "id INTEGER primary key autoincrement, uid VARCHAR(128), name VARCHAR(128), "
                    + "status VARCHAR(16), backup VARCHAR(16), mobile VARCHAR(32), owner VARCHAR(128), content TEXT"
                    + ");"
                    + "CREATE INDEX IF NOT EXISTS idx_owner ON "+SQL_DB_TABLE_CONTACTS+"(owner);"
            ;

    public static final String SQL_DB_CLEANUP =
            "DROP TABLE IF EXISTS " + SQL_DB_TABLE_CONTACTS
            ;

    public Contact(Context context) {
        this.context = context;

        magicContext = new MagicContext(context);
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
        magicSQLite = new MagicSQLite(context, SQL_DB_NAME, SQL_DB_VERSION, SQL_DB_SETUP, SQL_DB_CLEANUP);
    }

    /**
     * Reads the list update stored for this user, or "" if none; unlike Authentication.getValue it
     * does not reload storage first.
     */
    public String get(Authentication authentication) {
        String key = SETTINGS_CONTACT_DATA + authentication.getName().toUpperCase();
        return magicContext.appStorageGet(key, "");
    }

    public String getVer(String uid) {
        String key = SETTINGS_CONTACT_VER + uid;
        return magicContext.appStorageGet(key, "");
    }

    public String retrieve(final Authentication authentication, final Config config) {
        // Runs on the calling thread and returns the raw body. The id parameter is the upper-cased
        // name, added to a copy of the base parameters.
        String contactUrl = config.getMainSiteCache() + "rpc/data/address/all/";

        final HashMap<String, String> param = authentication.getHttpParam();
        param.put("id", authentication.getName().toUpperCase()); 

        Log.d(LOG_TAG, "[Contact:retrieve]" + contactUrl);
        String result = MagicUtils.httpPost(contactUrl, param, config.makeHttpHeader());
        Log.d(LOG_TAG, "[Contact:retrieve] content:" + result);
        return result;
    }

    public void update(final Authentication authentication, final Config config) {
        new Thread() {
            @Override
            public void run() {
                String result = retrieve(authentication, config);
                if (!TextUtils.isEmpty(result)) {
                    HashMap<String, String> data = Helper.parseBizJSON(result);

                    // A reply without a data entry changes nothing and sends no event.
                    if (!data.containsKey("data")) {
                        return;
                    }

                    String errCode = data.get("errcode");
                    String contactDataVer = "";
                    String contactDataJSON = "";

                    // errcode "0" takes ver and contacts from data; "1" stores an empty list "[]"
                    // with an empty version, so the saved list is cleared; any other code leaves
                    // both empty, so nothing is stored.
                    if (errCode.equals("0")) {
                        contactDataVer = Helper.getJSONString(data.get("data"), "ver");
                        contactDataJSON = Helper.getJSONString(data.get("data"), "contacts");
                    } else if (errCode.equals("1")) {
                        contactDataVer = "";
                        contactDataJSON = "[]";
                    }

                    //after save data, emit msg event for contact UI updating
                    if (!TextUtils.isEmpty(contactDataJSON)) {
                        magicContext.appStorageSet(SETTINGS_CONTACT_VER + authentication.getName().toUpperCase(), contactDataVer);
                        magicContext.appStorageSet(SETTINGS_CONTACT_DATA + authentication.getName().toUpperCase(), contactDataJSON);

                        Helper.emitAppEvent(context, "updateInfo", "contact");
                        Helper.emitAppEvent(context, "updateInfo", "msg", "");
                    }
                }
            }
        }.start();

    }

    /**
     * The owner is upper-cased the way save stores it, and escaped as an SQL literal.
     */
    public ArrayList<String> queryAll(String owner) {
        String sql = "SELECT * FROM " + SQL_DB_TABLE_CONTACTS + " WHERE owner="+DatabaseUtils.sqlEscapeString(owner.toUpperCase());
        return queryContent(sql);
    }

    public ArrayList<String> queryContent(String sql)
    {
        ArrayList<String> contents = new ArrayList<String>();

        SQLiteDatabase database = magicSQLite.toGet();

        // An empty or null query lists every row, highest id first. Only the content column is
        // returned, one string per row.
        sql = TextUtils.isEmpty(sql) ?  "SELECT * FROM " + SQL_DB_TABLE_CONTACTS + " ORDER BY id DESC" : sql;

        Cursor cursor = database.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            String content = cursor.getString (cursor.getColumnIndex("content"));
            contents.add(content);
        }
        cursor.close();

        // The handle is closed after each query, so every call gets a new one from magicSQLite.
        database.close();

        return contents;
    }

    /**
     * Replaces one owner's rows: old rows are first marked backup='TRUE', each contact is inserted
     * as a new row, and only then are the marked rows deleted, so old and new rows coexist until
     * the loop ends.
     */
    public void save(String owner, JSONArray contacts) {
        SQLiteDatabase database = magicSQLite.toSet();

        try {
            database.execSQL("UPDATE " + SQL_DB_TABLE_CONTACTS + " SET backup='TRUE' WHERE owner=" + DatabaseUtils.sqlEscapeString(owner.toUpperCase()));

            for (int idx = 0; idx < contacts.length(); idx++) {
                JSONObject contact = contacts.getJSONObject(idx);
                // Maps JSON keys to columns, so a contact's id is stored as uid; a missing key
                // stores "".
                HashMap<String, String> fieldNames = new HashMap<String, String>();
                fieldNames.put("id",        "uid");
                fieldNames.put("name",      "name");
                fieldNames.put("mobile",    "mobile");

                ContentValues values = new ContentValues();

                try {
                    for (String fieldName : fieldNames.keySet()) {
                        if (contact.has(fieldName)) {
                            String value = contact.getString(fieldName);
                            values.put(fieldNames.get(fieldName), value);
                        } else {
                            values.put(fieldNames.get(fieldName), "");
                        }
                    }
                } catch (JSONException e) {
                    // keep the fields read so far
                }

                // The whole contact JSON is kept so queryContent can return it unchanged.
                values.put("content", contact.toString());
                values.put("owner", owner.toUpperCase());
                database.insert(SQL_DB_TABLE_CONTACTS, null, values);
            }

            database.execSQL("DELETE FROM " + SQL_DB_TABLE_CONTACTS + " WHERE backup='TRUE' AND owner=" + DatabaseUtils.sqlEscapeString(owner.toUpperCase()));
        } catch (JSONException e) {
            database.execSQL("DELETE FROM " + SQL_DB_TABLE_CONTACTS + " WHERE backup='' AND owner=" + DatabaseUtils.sqlEscapeString(owner.toUpperCase()));
            database.execSQL("UPDATE " + SQL_DB_TABLE_CONTACTS + " SET backup='' WHERE  backup='TRUE' AND owner=" + DatabaseUtils.sqlEscapeString(owner.toUpperCase()));
        }

        database.close();

        // The event is sent after both the success and the failure path.
        Helper.emitAppEvent(context, "updateInfo", "msg");
    }
}
