/*
 * Drives the app's startup and session flows under Robolectric. Each test starts the splash or
 * MainActivity against the portal object inherited from AppTest. It then calls the page-facing
 * Education bridge by command name and checks toasts, stored Config values, broadcast intents and
 * page events. main() rebuilds the activity and stores it and its WebView in fields that later
 * assertions read, so it must run before any check on activity or web. Config is one shared
 * instance, so tests that need a fresh start clear Config.instance or call init() themselves.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.TextSwitcher;
import java.time.Duration;
import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.push.Push;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Config (splash init, notice, clock, portal renewal), session (logon, verify, logout) and the pilot broadcast. */
public class SessionJobsTest extends AppTest {
    /**
     * Set by main() to the last MainActivity built, so tests can inspect its views after the call.
     */
    private MainActivity activity;
    private WebView web;

    /** MainActivity as the splash starts it; the page's ESMS3Edu object. */
    private Education main(int status) {
        // The AUTH_STATUS_KEY extra carries the status the splash would pass on. Tests use 11,
        // which getstatus echoes back before a logon; after a logon callback it reads 22.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("AUTH_STATUS_KEY", status)).create().get();
        web = activity.findViewById(R.id.webview);
        return edu(activity);
    }

    /**
     * True when any broadcast seen so far has this action and a string extra under key equal to
     * value. The search runs over all broadcasts, so earlier sends also match. value is the
     * receiver of equals, so a missing extra gives false instead of an exception.
     */
    private boolean sent(String action, String key, String value) {
        for (Intent i : broadcasts())
            if (action.equals(i.getAction()) && value.equals(i.getStringExtra(key))) return true;
        return false;
    }

    @Test
    public void splashLoadsConfigWarnsOfClockAndMainShowsNoticeOnce() throws Exception {
        // A skew of 2 × 3,600,000 ms, two hours between the portal's clock and the device's, is
        // enough for the splash to show the timestamp warning checked below.
        portal.clockSkew = 2 * 3600000L;
        assertNotNull(splash());
        Config conf = Config.getInstance(app);
        assertTrue(conf.isReady());
        assertTrue(conf.getConfigMap().contains("Demo School"));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_timestamp_unmatched)));

        // The notice shows as a toast on this start, and afterwards getnotice is empty, so a
        // second start would not show it again.
        Education edu = main(11);
        assertEquals("Welcome to the demo portal.", ShadowToast.getTextOfLatestToast());
        assertEquals("", edu.call("getnotice"));
    }

    @Test
    public void newPortalRerunsConfigAndRenews() throws Exception {
        Education edu = main(11);
        // The notice changes before setPortalUrl, so the new value proves that pointing the app at
        // a portal fetches config again rather than only renewing.
        portal.config.put("notice", "Sports day on Friday.");
        edu.setPortalUrl(portal.root());
        // waitFor polls because the config run and the renew_portal event do not finish within the
        // setPortalUrl call.
        assertTrue(waitFor(() -> events().contains(event("invokeAction", "renew_portal"))));
        // Both getNotice and getnotice answer, so either spelling reaches the same command.
        assertEquals("Sports day on Friday.", edu.call("getNotice"));
        edu.call("clearnotice");
        assertEquals("", edu.call("getnotice"));
    }

    @Test
    public void logonVerifyAndLogout() throws Exception {
        // The Set-Cookie value then begins with another cookie and a comma, so the verify step
        // must find the session cookie after it rather than take the first one.
        portal.cookiesBefore = "lang=en; Path=/, "; // another cookie first, folded into one header
        Education edu = main(11);
        JSONObject data = portalLogin("ann", "ann1");
        // The logon callback takes the user name and the portal's login reply as a JSON string.
        // The Authentication object on the same WebView then holds its token and profile.
        edu.call("logoncallback", "ann", data.toString());
        Authentication auth = (Authentication) shadowOf(web).getJavascriptInterface("ESMS3Auth");
        assertEquals(data.getString("token"), auth.getToken());
        // Name, nickname, role, permission and the whole reply are joined with bars so one
        // assertion checks all five fields.
        assertEquals("ann|Ann Lee|parents|chat|" + data, auth.getName() + "|" + auth.getNickname() + "|"
                + auth.getRole() + "|" + auth.getPermission() + "|" + auth.getInfo());
        assertEquals("22", edu.call("getstatus"));
        // STRING_REG with the user name registers the user for push; logout later sends STRING_DEL
        // for the same name.
        assertTrue(sent(Push.APP_PUSH_RECEIVER, "STRING_REG", "ann"));
        assertTrue(waitFor(() -> events().contains(event("invokeAction", "refreshed_session", "true"))));
        // The stored session id must be 36 characters of lowercase hex digits and hyphens, the
        // layout of a UUID string.
        assertTrue(Config.getInstance(app).getValue("CONF_SETTINGS_SESSIONID", "").matches("[0-9a-f-]{36}"));

        edu.call("logout");
        assertEquals("", auth.getToken());
        assertEquals("11", edu.call("getstatus"));
        assertTrue(sent(Push.APP_PUSH_RECEIVER, "STRING_DEL", "ann"));
        // After logout, refreshing reports false, so the session was cleared and not only the
        // token.
        edu.call("refreshsession");
        assertTrue(waitFor(() -> events().contains(event("invokeAction", "refreshed_session", "false"))));
    }

    @Test
    public void verifyReadsASessionCookieWithoutAttributes() throws Exception {
        // the CR LF ends the stand-in's Set-Cookie right after the session cookie
        portal.cookiesBefore = "lang=en; connect.sid=s1\r\nX-Rest: ";
        Education edu = main(11);
        edu.call("logoncallback", "ann", portalLogin("ann", "ann1").toString());
        assertTrue(waitFor(() -> events().contains(event("invokeAction", "refreshed_session", "true"))));
        assertEquals("s1", Config.getInstance(app).getValue("CONF_SETTINGS_SESSIONID", ""));
    }

    @Test
    public void pilotBroadcastPointsAppAtPortal() throws Exception {
        // The config's query string is appended to the piloted home page, as the URL check below
        // shows.
        portal.config.put("portal", "?school=demo");
        app.sendBroadcast(new Intent("com.evmelin.android.edu.PILOT").putExtra("portal", portal.root())
                .putExtra("name", "Demo").putExtra("page", portal.root() + "apps/"));
        // Broadcast receivers run on the main looper, so it must idle before the receipt broadcast
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("com.evmelin.android.ipilot.receipt", "receipt", app.getString(R.string.app_name)));

        Config.getInstance(app).init();
        main(11);
        // Expected URL: the pilot's page (root + apps/), plus homepage.html, plus the config's
        // ?school=demo query.
        assertEquals(portal.root() + "apps/homepage.html?school=demo", shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        TextSwitcher banner = activity.findViewById(R.id.headerSwitcher);
        // The header switcher shows the name that came in the pilot broadcast.
        assertEquals("Demo", ((TextView) banner.getCurrentView()).getText().toString());
    }

    @Test
    public void configReplyWithoutMapKeepsStoredMap() throws Exception {
        Config.getInstance(app).init();
        // With the map key gone from the reply, the map stored by the init above must still let
        // the splash pass status 11 on.
        portal.config.remove("map");
        Config.instance = null; // the next start
        assertEquals(11, splash().getIntExtra("AUTH_STATUS_KEY", -1));
    }

    @Test
    public void splashMovesOnWhenThePortalAnswersAfterItsTimeout() throws Exception {
        final WelcomeActivity welcome;
        synchronized (portal) { // the portal answers nothing until the splash's 16 s are up
            welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            // Advancing the fake clock 17 s, past the splash's 16 s, while the lock on portal is
            // held, so the splash times out before any reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        }
        assertTrue(waitFor(() -> shadowOf(welcome).getNextStartedActivity() != null));
    }

    @Test
    public void configReplyWithoutStorageKeepsTheMainSitesScheme() {
        Config conf = Config.getInstance(app);
        // The reply has no storage key, so the storage URL falls back to the main site set here,
        // scheme included.
        conf.setMainSite("https://school.example/");
        conf.parseConfig("{\"map\":\"m\"}");
        assertEquals("https://school.example/", conf.getStorageUrl());
    }
}
