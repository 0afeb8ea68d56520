package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagicUtilsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStorageAsPagesUseIt() {
        MagicContext ctx = new MagicContext(context);
        assertEquals("def", ctx.appStorageGet("k", "def"));
        assertFalse("no store chosen yet", ctx.appStorageSet("k", "v"));
        ctx.appStorage("EDU");
        assertTrue(ctx.appStorageSet("k", "v"));
        assertEquals("v", new MagicContext(context) {{ appStorage("EDU"); }}.appStorageGet("k", "def"));
        assertTrue(ctx.appStorageRemove("k"));
        assertEquals("def", ctx.appStorageGet("k", "def"));
    }

    @Test
    public void sqliteRunsEachStatementOfItsScripts() {
        String setup = "create table a(x int); create table b(y text);; insert into a values(7);";
        MagicSQLite v1 = new MagicSQLite(context, "t.db", 1, setup, "drop table a; drop table b;");
        SQLiteDatabase db = v1.toSet();
        db.execSQL("insert into b values('q')");
        assertEquals(1, count(db, "a"));
        assertEquals(1, count(db, "b"));
        v1.close();
        SQLiteDatabase upgraded = new MagicSQLite(context, "t.db", 2, setup, "drop table a; drop table b;").toGet();
        assertEquals("cleanup ran, then setup again", 0, count(upgraded, "b"));
        assertEquals(1, count(upgraded, "a"));
    }

    private static int count(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
