/*
 * Exercises the push service end to end. start() logs a user in through the page bridge, picks up
 * the PushService start the app requested, builds the service, and calls onStartCommand by hand.
 * send() queues items at the portal's send/ endpoint; Push.makeup(app) or the service's own timer
 * then fetches them. Results are read from NotificationManager shadows, recorded broadcasts,
 * updateInfo page events that mark a saved message, the unread count the bridge returns, and the
 * portal's private device map, read by reflection. Most tests begin with firstMakeup() so one
 * message is already saved and notified.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.evmelin.android.edu.push.JiGuangMsgRecvReceiver;
import com.evmelin.android.edu.push.MiMsgRecvService;
import com.evmelin.android.edu.push.Push;
import com.evmelin.android.edu.push.PushService;
import com.evmelin.android.edu.push.XingeMsgRecvService;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import portal.PortalServer;

/** Push: the service, its engines, makeup and withdraw, the settings calls, boot and the engine receivers. */
public class PushJobsTest extends AppTest {
    /**
     * JSON prefix left open inside content. Callers append the text and the closing quote and
     * brace, e.g. BODY + "Bring shoes.\"}" completes the object.
     */
    private static final String BODY = "{\"type\":\"group\",\"name\":\"Class 3A\",\"id\":\"g1\",\"sender\":\"TOM\",\"content\":\"";
    private Education edu;
    private PushService service;
    private NotificationManager nm;

    @Before
    public void fresh() throws Exception {
        // Fetched for every test; edu and service are set only once start() runs.
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** ANN logs on through the page bridge; the service Push.init asked for starts as the system would start it. */
    private int start() throws Exception {
        // Built with create() only, carrying the same AUTH_STATUS_KEY extra the main screen is
        // given elsewhere.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("AUTH_STATUS_KEY", 11)).create().get();
        edu = edu(main);
        edu.call("logoncallback", "ann", portalLogin("ann", "ann1").toString());
        // One-element array so the waitFor lambda can hand out the service intent it found.
        Intent[] it = new Intent[1];
        assertTrue(waitFor(() -> (it[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(PushService.class.getName(), it[0].getComponent().getClassName());
        service = Robolectric.buildService(PushService.class, it[0]).create().get();
        // Called directly with flags 0 and start id 1. Its return value is passed on so a test can
        // check the start mode.
        return service.onStartCommand(it[0], 0, 1);
    }

    /** start(), then the service's first makeup (its timer, 4 s on) brings ANN's queued m1 and notifies it. */
    private void firstMakeup() throws Exception {
        start();
        // Advances the main looper's clock by five seconds, past the first makeup's delay, so the
        // scheduled makeup runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(6589) != null));
    }

    /** The user the portal stand-in recorded for a push uid (rpc/push/user/UID<uid>). */
    @SuppressWarnings("unchecked")
    private String device(String uid) {
        try {
            Field f = PortalServer.class.getDeclaredField("devices");
            f.setAccessible(true);
            // Returns null while nothing is recorded for the uid. Reflection failures become an
            // AssertionError, so device() declares no checked exception and can sit inside waitFor
            // conditions.
            return ((Map<String, String>) f.get(portal)).get(uid);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Queues an item at the portal stand-in (POST send/), as the portal's senders do. */
    private void send(String... kv) throws Exception {
        // Every item is sent as usr=ANN. The arguments come in key, value pairs, and only values
        // are URL-encoded: send("mid","m2","title","Class 3A") posts
        // usr=ANN&mid=m2&title=Class+3A.
        StringBuilder form = new StringBuilder("usr=ANN");
        for (int i = 0; i < kv.length; i += 2)
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(portal.root() + "send/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and a status other than 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }

    private boolean saved(String mid) {
        // The "|" after the id stops m1 from also matching an event for m10.
        return events().stream().anyMatch(u -> u.startsWith("javascript:window.emitAppEvent(\"updateInfo\", \"msg\", \"" + mid + "|"));
    }

    private String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serviceStartsStickyAndRegistersMeEngine() throws Exception {
        // The return value of onStartCommand must be START_STICKY.
        assertEquals(Service.START_STICKY, start());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.TJNKYY")));
        // The engine registration must reach the portal, which maps uid ME to the user.
        assertTrue(waitFor(() -> "ANN".equals(device("ME"))));
    }

    @Test
    public void makeupSavesCountsAndNotifiesOrTellsThePageInFront() throws Exception {
        firstMakeup();
        Notification n = shadowOf(nm).getNotification(6589);
        assertEquals("Sports day is on Friday.", text(n));
        // getSavedIntent gives the intent inside the notification's PendingIntent, so its target
        // and extras can be checked.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent(); // a tap opens the main screen on the message
        assertEquals(MainActivity.class.getName() + "|m1|g1", tap.getComponent().getClassName() + "|"
                + tap.getStringExtra("B_N_MID") + "|" + tap.getStringExtra("B_N_MSGID"));
        assertTrue(saved("m1"));
        assertTrue(waitFor(() -> edu.call("getunreadmessagecount").contains("\"count\":\"1\"")));

        // the app in front: no notification, the page hears of it
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), MainActivity.class.getName());
        // Makes MainActivity of this package the top task, which the service sees when deciding
        // how to announce m2.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        // Cleared first so the later null check concerns m2 only.
        nm.cancel(6589);
        send("mid", "m2", "title", "Class 3A", "body", BODY + "Bring shoes.\"}");
        Push.makeup(app);
        assertTrue(waitFor(() -> edu.call("getunreadmessagecount").contains("\"count\":\"2\"")));
        assertTrue(saved("m2"));
        // Absence cannot be waited for, so background work gets a fixed pause before the
        // notification is checked.
        Thread.sleep(300);
        assertNull(shadowOf(nm).getNotification(6589));
    }

    @Test
    public void withdrawReplacesTheMessageAndReadsIt() throws Exception {
        firstMakeup();
        nm.cancel(6589);
        // w1 carries a withdraw operation naming m1 along with its own "(withdrawn)" body.
        send("mid", "w1", "body", BODY + "(withdrawn)\"}", "operation", "[{\"type\":\"withdraw\",\"mid\":\"m1\"}]");
        Push.makeup(app);
        // The unread count reply becomes an empty list, and the last messages now hold the
        // withdrawn text.
        assertTrue(waitFor(() -> edu.call("getunreadmessagecount").equals("[]")));
        assertTrue(edu.call("getlastmessages").contains("(withdrawn)"));
        Thread.sleep(300);
        assertNull(shadowOf(nm).getNotification(6589));
    }

    @Test
    public void settingsCallsSwitchForegroundDummyAndPushTag() throws Exception {
        start();
        // The started service runs in the foreground under notification id 6579.
        assertEquals(6579, shadowOf(service).getLastForegroundNotificationId());
        edu.call("setforeservice", "OFF");
        // Idling runs the posted switch before the foreground state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        edu.call("setforeservice", "ON");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Signed in: Ann Lee", text(shadowOf(service).getLastForegroundNotification()));

        edu.call("setdummyservice", "ON");
        // Five seconds of looper time lets the timed work after switching the dummy on run before
        // the notification is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(6589) != null));
        assertTrue(shadowOf(nm).getNotification(6589).getChannelId().endsWith(".dummy"));

        // a MID…-X-… message goes to the receiver of tag X
        edu.call("setpushtag", "T2");
        // With tag T2 set, only the T2 item is saved here. The T3 item is broadcast to the T3
        // receiver action and never saved.
        send("mid", "MID1-T2-1", "title", "", "body", BODY + "a\"}");
        send("mid", "MID2-T3-1", "title", "", "body", BODY + "b\"}");
        Push.makeup(app);
        assertTrue(waitFor(() -> saved("MID1-T2-1")));
        assertTrue(broadcasts().stream()
                .anyMatch(i -> "COM.EVMELIN.ANDROID.EDU.PUSHRECEIVER.T3".equals(i.getAction())));
        assertTrue(!saved("MID2-T3-1"));
    }

    @Test
    public void missedCopyOfAReceivedMessageIsNotNotifiedAgainAndOtherAppsPassBy() throws Exception {
        firstMakeup();
        nm.cancel(6589);
        // A second m1 from the portal, plus an item addressed to another package.
        send("mid", "m1", "title", "Class 3A", "body", BODY + "again\"}");
        send("mid", "o1", "target", "com.other.app", "title", "", "body", BODY + "other\"}");
        Push.makeup(app);
        // the copy of m1 is handed on last (makeup goes from the newest item back)
        assertTrue(waitFor(() -> broadcasts().stream()
                .filter(i -> "m1:*".equals(i.getStringExtra("STRING_MSG"))).count() == 2));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, a fixed pause comes before checking that neither item raised a
        // notification.
        Thread.sleep(300);
        assertNull(shadowOf(nm).getNotification(6589));
        // Exactly one m1 save event, the one from the first makeup: the copy adds none.
        assertEquals(1, events().stream().filter(u -> u.contains("\"m1|")).count());
        // The item for the other app is not saved, and the unread count stays at 1.
        assertTrue(!saved("o1") && edu.call("getunreadmessagecount").contains("\"count\":\"1\""));
    }

    @Test
    public void serviceHearsOnlyTheAppAndPassesByAMessageWithNothingAfterItsColon() throws Exception {
        firstMakeup();
        ShadowApplication.Wrapper w = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof PushService.PushReceiver).findFirst().get();
        // The service's receiver must be registered with RECEIVER_NOT_EXPORTED.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
        // Every recorded broadcast to APP_PUSH_RECEIVER must name this app's package.
        assertTrue(broadcasts().stream().filter(i -> Push.APP_PUSH_RECEIVER.equals(i.getAction()))
                .allMatch(i -> app.getPackageName().equals(i.getPackage())));

        Push.notifyService(app, "STRING_MSG", "m9:"); // passes by
        // Nothing further is asserted: the test passes as long as delivering this message and
        // running the looper throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheCheck() throws Exception {
        // Earlier service starts are cleared, so a match below can only come from the boot
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> PushService.class.getName().equals(i.getComponent().getClassName()))));
        assertTrue(broadcasts().stream()
                .anyMatch(i -> Push.APP_PUSH_RECEIVER.equals(i.getAction()) && "TRUE".equals(i.getStringExtra("STRING_CHECK"))));
    }

    @Test
    public void engineReceiversHandMessagesToTheService() throws Exception {
        firstMakeup();
        // Command arguments for the second engine's register intent; its value M1 is the one that
        // uid must end with.
        ArrayList<String> args = new ArrayList<>(Arrays.asList("M1"));
        // One row per engine: receiver class, the uid the portal should record, a message id, a
        // register intent, then a message intent. Each uid ends with the value its register intent
        // carries (R1, M1, X1).
        Object[][] engines = {
            {JiGuangMsgRecvReceiver.class, "JGR1", "jg1", new Intent().putExtra("type", "register").putExtra("registrationId", "R1"),
                new Intent().putExtra("type", "message").putExtra("message", "jg1:*")},
            {MiMsgRecvService.class, "MIM1", "mi1", new Intent().putExtra("type", "command").putExtra("command", "register")
                .putStringArrayListExtra("commandArguments", args).putExtra("resultCode", 0L),
                new Intent().putExtra("type", "passthrough").putExtra("content", "mi1:*")},
            {XingeMsgRecvService.class, "XGX1", "xg1", new Intent().putExtra("type", "register").putExtra("token", "X1"),
                new Intent().putExtra("type", "text").putExtra("content", "xg1:*")}};
        for (Object[] e : engines) {
            Class<?> cls = (Class<?>) e[0];
            // setClass makes the broadcast explicit, so only that engine's receiver gets it.
            app.sendBroadcast(((Intent) e[3]).setClass(app, cls));
            // Registration must reach the portal, mapping that uid to the user, before the message
            // is queued.
            assertTrue(waitFor(() -> "ANN".equals(device((String) e[1]))));
            send("mid", (String) e[2], "title", "Class 3A", "body", BODY + e[2] + "\"}");
            app.sendBroadcast(((Intent) e[4]).setClass(app, cls));
            // The engine's message intent carries id:*, and the service must then save the queued
            // item with that id.
            assertTrue(waitFor(() -> saved((String) e[2])));
        }
    }
}
