/*
 * Opens a versioned SQLite database whose schema comes from a setup script, and on a version
 * change runs a cleanup script and then the setup script again.
 */
package net.fennono.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagicSQLite extends SQLiteOpenHelper {
    private String setupSQL = null;
    private String cleanupSQL = null;

    public MagicSQLite(Context context, String name, int version, String setupSQL, String cleanupSQL) {
        super(context, name, null, version);
        this.setupSQL=setupSQL;
        this.cleanupSQL=cleanupSQL;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        if(setupSQL!=null){
            // Statements are split on ';' and blank pieces skipped, so a trailing semicolon is
            // harmless.
            String[] arrSQL = setupSQL.split(";");
            for(int i = 0 ; i < arrSQL.length ; i++) {
                if(!arrSQL[i].trim().equals("")){
                    db.execSQL(arrSQL[i]);
                }
            }
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without cleanupSQL an upgrade leaves the schema untouched; otherwise cleanup runs first,
        // then onCreate rebuilds.
        if(cleanupSQL!=null && oldVersion!=newVersion){
            String[] arrSQL = cleanupSQL.split(";");
            for(int i = 0 ; i < arrSQL.length ; i++) {
                if(!arrSQL[i].trim().equals("")){db.execSQL(arrSQL[i]);}
            }
            onCreate(db);
        }
    }

    /**
     * SQLiteOpenHelper runs onCreate or onUpgrade when these handles are first opened.
     */
    public SQLiteDatabase toGet(){
        return getReadableDatabase();
    }
    public SQLiteDatabase toSet(){
        return getWritableDatabase();
    }
}
