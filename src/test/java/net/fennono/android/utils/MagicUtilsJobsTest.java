/*
 * Tests the utility helpers on their own: key-value storage in MagicContext, the SQLite helper's
 * setup and cleanup scripts, and MagicActivity's location job. The location test installs a
 * LocationManager shadow that throws when the fine-location permission is missing, so a missing
 * grant fails as it would on a phone. It then reads the location answer from the broadcast the
 * helper sends. count() runs a count(*) query and closes its cursor.
 */
package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MagicUtilsJobsTest {
    /**
     * The application context, shared by every helper built in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appStorageAsPagesUseIt() {
        MagicContext ctx = new MagicContext(context);
        assertEquals("def", ctx.appStorageGet("k", "def"));
        // Until appStorage names a store, set fails and returns false while get answers the
        // default.
        assertFalse("no store chosen yet", ctx.appStorageSet("k", "v"));
        ctx.appStorage("EDU");
        assertTrue(ctx.appStorageSet("k", "v"));
        // A second helper opened on the same store name reads the value, so values live in the
        // named store and not in the helper object.
        assertEquals("v", new MagicContext(context) {{ appStorage("EDU"); }}.appStorageGet("k", "def"));
        assertTrue(ctx.appStorageRemove("k"));
        assertEquals("def", ctx.appStorageGet("k", "def"));
    }

    @Test
    public void sqliteRunsEachStatementOfItsScripts() {
        // Two tables and one row, with an empty statement between ;; that the helper must get
        // past.
        String setup = "create table a(x int); create table b(y text);; insert into a values(7);";
        MagicSQLite v1 = new MagicSQLite(context, "t.db", 1, setup, "drop table a; drop table b;");
        // Opening for writing first runs the setup script on the new file.
        SQLiteDatabase db = v1.toSet();
        db.execSQL("insert into b values('q')");
        assertEquals(1, count(db, "a"));
        assertEquals(1, count(db, "b"));
        v1.close();
        // Version 2 on the same file runs the cleanup script and then setup again: b loses the row
        // added by hand, and a gets its 7 back.
        SQLiteDatabase upgraded = new MagicSQLite(context, "t.db", 2, setup, "drop table a; drop table b;").toGet();
        assertEquals("cleanup ran, then setup again", 0, count(upgraded, "b"));
        assertEquals(1, count(upgraded, "a"));
    }

    /** As the phone does: location updates need the location permission. */
    @Implements(LocationManager.class)
    public static class LocationNeedsPermission extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // Only fine location is checked here, though the test later grants both fine and
            // coarse.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("no location permission");
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Test
    @Config(shadows = LocationNeedsPermission.class)
    public void locateAnswersWithoutPermissionAndWithANullMode() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MagicActivity magic = new MagicActivity(act);
        // The emit name and extra key set here shape the answer: a javascript:window.emit URL
        // under extra b.
        magic.configWebviewEvent("r", "b", "emit");
        // Without a grant, the shadow throws SecurityException; locate must catch it and answer
        // with an empty string.
        assertEquals("no permission: an empty answer", "", magic.locate("on"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        magic.locate("off");
        // A null mode must not throw, and it answers empty like the other modes.
        assertEquals("", magic.locate(null));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(121.5);
        here.setLatitude(25.0);
        // Feeds a GPS fix to the listener that locate registered; the answer goes out as a
        // broadcast once the main looper idles.
        shadowOf(lm).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast of this test is the location answer, with longitude before latitude.
        String sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getStringExtra("b");
        assertEquals("javascript:window.emit(\"location\", \"121.5\", \"25.0\")", sent);
    }

    private static int count(SQLiteDatabase db, String table) {
        // try-with-resources closes the cursor; count(*) always yields one row, so moveToFirst
        // succeeds.
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
