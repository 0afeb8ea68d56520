package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import com.evmelin.android.edu.auth.Authentication;
import com.evmelin.android.edu.data.Group;
import com.evmelin.android.edu.data.Message;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import portal.PortalServer;

/** Shared set-up of the app's job tests: the portal stand-in on 127.0.0.1, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected PortalServer portal;
    protected Application app;
    private Set<Thread> before;

    @Before
    public void startPortal() throws Exception {
        // Threads alive before the test; stopPortal waits only for the ones started after this
        // point.
        before = Thread.getAllStackTraces().keySet();
        // Each test gets its own portal and a fresh upload directory.
        portal = new PortalServer(0, Paths.get("stubs/portal/portal-data.json"), Files.createTempDirectory("uploads"));
        // singletons left by an earlier test hold that test's application (and portal)
        Config.instance = null;
        Authentication.instance = null;
        // Message and Group are reset by reflection. All four are cleared before getApplication
        // and the pilot broadcast, so they are built again with this test's application.
        for (Class<?> c : new Class<?>[] {Message.class, Group.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the splash goes on without stopping to ask.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        // Points this test's app at this test's portal, as the pilot broadcast would.
        new PilotReceiver().onReceive(app, new Intent().putExtra("portal", portal.root()).putExtra("name", ""));
    }

    /** Lets the app's own threads of this test end first, so none reaches into the next test's app. */
    @After
    public void stopPortal() throws InterruptedException {
        // One 5-second budget is shared by all the threads, not 5 seconds each.
        long end = System.currentTimeMillis() + 5000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // At least 1 ms, because join(0) would wait with no limit once the budget is spent.
            // Daemon threads are not waited for.
            if (!before.contains(t) && !t.isDaemon()) t.join(Math.max(1, end - System.currentTimeMillis()));
        }
        // The portal stops only after the threads have had their time, so none of them calls a
        // server that is already gone.
        portal.stop();
    }

    /** MainActivity as the splash starts it (AUTH_STATUS_KEY). */
    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("AUTH_STATUS_KEY", 11)).setup().get();
    }

    /** The javascript: URL that HelperWebView.emitAppEvent sends for these arguments. */
    protected static String event(String... args) {
        // For example, event("alert", "a1") gives javascript:window.emitAppEvent("alert", "a1").
        return "javascript:window.emitAppEvent(\"" + String.join("\", \"", args) + "\")";
    }

    /** What an activity started for a result; deliver hands the finished screen's result back to it. */
    protected static class Opened {
        final Activity opener;
        final Intent intent;
        final int requestCode;

        Opened(Activity opener) {
            this.opener = opener;
            // This takes the entry off the queue, so build one Opened for each screen started,
            // right after the call that started it.
            ShadowActivity.IntentForResult next = shadowOf(opener).getNextStartedActivityForResult();
            intent = next.intent;
            requestCode = next.requestCode;
        }

        /** Builds the started screen with its intent, after checking that it is c asked for with code. */
        <T extends Activity> T open(Class<T> c, int code) {
            assertEquals(c.getName(), intent.getComponent().getClassName());
            assertEquals(code, requestCode);
            return Robolectric.buildActivity(c, intent).setup().get();
        }

        void deliver(Activity finished) {
            // The result goes back only from a screen that has called finish().
            assertTrue(finished.isFinishing());
            shadowOf(opener).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /** The Education a screen hands its page as ESMS3Edu. */
    protected static Education edu(Activity screen) {
        return (Education) shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("ESMS3Edu");
    }

    /** Runs the main looper (fake clock) until the condition holds, giving the app's threads time. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 50 ms fake time and 20 ms real sleep: 15 s on the looper and at
        // least 6 s of wall clock.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The broadcasts sent so far, read while the app's threads may still be sending. */
    protected List<Intent> broadcasts() {
        // Copied first, because the app's threads may still add broadcasts while this list is
        // read. Null entries are dropped.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        sent.removeIf(Objects::isNull);
        return sent;
    }

    /** Launches the splash; the intent it starts next (config and verify run on a thread of their own). */
    protected Intent splash() throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The array carries the intent out of the lambda. Each getNextStartedActivity call takes
        // the entry off the queue.
        return waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null) ? next[0] : null;
    }

    /** The javascript: events sent to the app's WebViews so far (HelperWebView.emitAppEvent). */
    protected List<String> events() {
        List<String> urls = new ArrayList<>();
        for (Intent i : broadcasts()) {
            String url = i.getStringExtra("BUNDLE_WEBVIEW_REDIRECT");
            if (url != null) urls.add(url);
        }
        return urls;
    }

    /** Logs in at the portal as a page would (homepage.html); returns the reply's data. */
    protected JSONObject portalLogin(String name, String pwd) throws Exception {
        // Posts name=…&pwd=… as a form body. Callers pass the returned "data" object to
        // logoncallback.
        HttpURLConnection c = (HttpURLConnection) new URL(portal.root() + "rpc/system/auth/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("name=" + name + "&pwd=" + pwd).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }
}
