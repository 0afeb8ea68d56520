/*
 * Exercises the library's page bridge through one HtmlActivity. Before each test, open() builds
 * the activity, idles the main looper and takes the MDK object registered on its WebView. Each
 * test then calls jobs by dotted name, such as win.toast or net.http.get. Answers reach the page
 * as javascript:window.emitAppEvent(...) URLs carried in broadcasts, which events() filters out of
 * every broadcast the application sent. Pickers and opened pages are run by hand: the started
 * intent is built into an activity, and its result is fed back to the first one. stop() shuts down
 * the local server that only the HTTP test starts.
 */
package net.fennono.android.mdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.fennono.android.mdk.activity.ActivityBase;
import net.fennono.android.mdk.activity.ActivityVideoRoom;
import net.fennono.android.mdk.activity.ActivityWebView;
import net.fennono.android.mdk.activity.HtmlActivity;
import net.fennono.android.mdk.activity.VideoRoom;
import net.fennono.android.mdk.activity.VideoRoomView;
import net.fennono.android.mdk.network.HttpKit;
import net.fennono.android.mdk.network.HttpOk;
import net.fennono.android.mdk.service.CommonService;
import net.fennono.android.mdk.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The mdk jobs as a page drives them: HtmlActivity on its homepage, MDK.call("ns.method", ...). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class) // the library without the app's MainApplication
public class MdkJobsTest {
    /**
     * Robolectric's application for this run; broadcasts, permissions and started services are all
     * read from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HtmlActivity act;
    private WebView web;
    private MDK mdk;
    private HttpServer server;
    /**
     * Filled by the local server's handler: seen keeps method, URI and X-K header for each
     * request, and agents keeps its User-Agent and Cookie headers.
     */
    private final List<String> seen = new ArrayList<>(), agents = new ArrayList<>();

    @Before
    public void open() {
        // A null intent starts the activity with no page argument, which gives the default home
        // page checked in the first test.
        act = open(null);
        web = act.findViewById(R.id.webview);
        mdk = (MDK) shadowOf(web).getJavascriptInterface("MDK");
    }

    @After
    public void stop() {
        // server is set only by the HTTP test; stop(0) closes it at once without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    private HtmlActivity open(Intent intent) {
        // setup() carries the activity through create, start and resume to the visible state
        // before the looper is idled.
        HtmlActivity a = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, such as posted UI work and delivered
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events the page got through window.emitAppEvent, as the WebView loaded them. */
    private List<String> events(String name) {
        List<String> out = new ArrayList<>();
        // Each answer is a broadcast whose APP_WEBVIEW_BUNDLE extra holds the javascript: URL.
        // Broadcasts without that extra yield null and are skipped.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            String url = i.getStringExtra(MDKConfig.APP_WEBVIEW_BUNDLE);
            // The prefix includes the closing quote of the name, so win.alert does not also match
            // a longer name that starts the same way.
            if (url != null && url.startsWith("javascript:window.emitAppEvent(\"" + name + "\"")) out.add(url);
        }
        return out;
    }

    private String lastEvent(String name) {
        List<String> e = events(name);
        // A job that never answered fails here with its name instead of an index error.
        assertFalse("no " + name + " event", e.isEmpty());
        return e.get(e.size() - 1);
    }

    /** Runs the picker the call started, presses OK and hands its result back. */
    private void pick(Class<? extends Activity> picker, int code) {
        // The call must have started this picker for a result with this request code; both are
        // checked before the picker runs.
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        assertEquals(code, started.requestCode);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(picker, started.intent).setup();
        // Pressing the picker's confirm button sets its result, and receiveResult hands that
        // result to the calling activity under the same intent.
        c.get().findViewById(R.id.confirmBtn).performClick();
        shadowOf(act).receiveResult(started.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        idle();
    }

    @Test
    public void homepageAndWinDialogsToastsAndPickers() {
        // With no page given, the home page is index.html under the asset root.
        assertEquals("file:///android_asset/index.html", mdk.call("web.getHomePage"));

        mdk.call("win.toast", "hi");
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        mdk.call("win.alert", "T", "M", "ev1", "OK");
        idle();
        // Pressing the positive button makes the page hear the alert's event name, ev1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(lastEvent("win.alert").contains("\"ev1\""));
        mdk.call("win.confirm", "T", "M", "ev2", "Yes", "No");
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The confirm answer ends with the event name and the label of the pressed button, here
        // No.
        assertTrue(lastEvent("win.confirm").endsWith("\"ev2\", \"No\")"));
        // The answer is also the last URL the WebView loaded, so events reach the page through
        // loadUrl.
        assertEquals(lastEvent("win.confirm"), shadowOf(web).getLastLoadedUrl());
        mdk.call("win.loading", "T", "M", "true");
        idle();
        Dialog loading = ShadowAlertDialog.getLatestDialog();
        // This loading dialog was opened with its last argument true, and pressing back closes it.
        loading.onBackPressed();
        assertFalse(loading.isShowing());

        mdk.call("win.pickDate", "d", "2020/05/17");
        // The date picker is started with request code 42012; confirming without changes answers
        // with the date it was given.
        pick(net.fennono.android.mdk.activity.PickerDate.class, 42012);
        // One pick gives exactly one answer event.
        assertEquals(1, events("win.pickDate").size());
        assertTrue(lastEvent("win.pickDate").endsWith("\"d\", \"2020/05/17\")"));
        mdk.call("win.pickTime", "t");
        pick(net.fennono.android.mdk.activity.PickerTime.class, 42013);
        assertEquals(1, events("win.pickTime").size());
        // The time answer is the current time as two-digit hours and minutes, so only its shape is
        // checked.
        assertTrue(lastEvent("win.pickTime").matches(".*\"t\", \"\\d\\d:\\d\\d\"\\)"));
    }

    @Test
    public void permissionAskAnswersAfterTheDialog() {
        // Asking starts a system permission request; the page hears nothing until the request's
        // result comes back.
        mdk.call("permission.ask", "need it", Manifest.permission.CAMERA);
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Delivers the grant as the system would, under request code 42001, the code this ask is
        // expected to use.
        act.onRequestPermissionsResult(42001, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // A granted permission answers with an empty string.
        assertEquals("javascript:window.emitAppEvent(\"permission.ask\", \"\")", lastEvent("permission.ask"));
    }

    @Test
    public void webTitleOpenCloseParamAndCookies() throws Exception {
        mdk.call("web.setTitle", "Hello");
        idle();
        // The title is set through the main looper, so the idle above must come first.
        assertEquals("Hello", ((TextView) act.findViewById(R.id.header_title)).getText().toString());

        // web.open starts another HtmlActivity for a result, with the page and the parameter in
        // its intent.
        mdk.call("web.open", "page.html", "p1");
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        HtmlActivity second = open(started.intent);
        WebView web2 = second.findViewById(R.id.webview);
        MDK mdk2 = (MDK) shadowOf(web2).getJavascriptInterface("MDK");
        // A relative page name resolves against the asset root.
        assertEquals("file:///android_asset/page.html", mdk2.call("web.getHomePage"));
        assertEquals("p1", mdk2.call("web.getParam"));
        mdk2.call("web.close");
        idle();
        assertTrue(second.isFinishing());
        // The second activity's result is fed back by hand; the opener then emits web.open with
        // the page and the parameter.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(second).getResultIntent());
        idle();
        assertTrue(lastEvent("web.open").contains("page.html\", \"p1\""));

        mdk.call("web.setPortal", "http://127.0.0.1/");
        mdk.call("web.setCookie", "k", "v");
        // web.getCookie reads back what web.setCookie wrote while this portal is set.
        assertTrue(mdk.call("web.getCookie").contains("k=v"));
        mdk.call("web.setPCookie", "a", "1");
        mdk.call("web.setPCookie", "b", "2");
        // web.setPCookie keeps its values in the default shared preferences file. Both entries
        // must be there, so the second write does not replace the first.
        String saved = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/default.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("a=1") && saved.contains("b=2"));
    }

    @Test
    public void ctxAppDevAndSysCmd() {
        // Storage answers are the strings true or false, because every job's result comes back
        // from call as a String.
        assertEquals("true", mdk.call("ctx.appStorageSet", "k", "v"));
        assertEquals("v", mdk.call("ctx.appStorageGet", "k"));
        assertEquals("com.evmelin.android.edu.tjnkyy", mdk.call("ctx.app.getPackageName"));
        assertEquals("Edu", mdk.call("ctx.app.getAppName"));
        // Only the length of the unique id, 32 characters, is fixed, so only that is checked.
        assertEquals(32, mdk.call("ctx.dev.getUniqueId", "u").length());
        String path = new File(app.getFilesDir(), "a/b.txt").getPath();
        // Saving creates the missing folder a/ under the files dir. The non-ASCII text checks that
        // loadFile decodes what saveFile encoded.
        assertEquals("true", mdk.call("sys.cmd.saveFile", path, "saved ü"));
        // A bare relative name fails and answers false instead of throwing.
        assertEquals("false", mdk.call("sys.cmd.saveFile", "nofolder.txt", "x"));
        assertEquals("saved ü", mdk.call("sys.cmd.loadFile", path));
    }

    @Test
    public void httpAndOkhttpAgainstALocalServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is answered 200 with its method, a colon and the raw body, e.g. POST:a=1+2,
        // so replies show what the client sent.
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-K"));
            agents.add(x.getRequestHeaders().getFirst("User-Agent") + "; " + x.getRequestHeaders().getFirst("Cookie"));
            byte[] out = (x.getRequestMethod() + ":" + body).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";

        assertEquals("GET:", mdk.call("net.http.get", url + "?q=1"));
        // The synchronous return value is also emitted to the page as an event.
        assertTrue(lastEvent("net.http.get").endsWith("\"GET:\")"));
        HttpKit kit = new HttpKit((Activity) null);
        HashMap<String, String> form = new HashMap<>(), headers = new HashMap<>();
        form.put("a", "1 2");
        headers.put("X-K", "h");
        // The form is URL-encoded: the space in 1 2 becomes +.
        assertEquals("POST:a=1+2", kit.post(url, form, headers));
        assertEquals("GET:", kit.get(url, null, headers));
        // request answers a map holding the HTTP status under code.
        assertEquals(200, kit.request(url, form, headers, 0).get("code"));
        File f = new File(app.getFilesDir(), "up.txt");
        Files.write(f.toPath(), "FILEDATA".getBytes(StandardCharsets.UTF_8));
        // The first JSON maps a form field to a file path, and the second adds plain fields. The
        // upload is a multipart POST carrying the file content and the field name.
        String up = mdk.call("net.http.upload", url, "{\"Filedata\":\"" + f.getPath() + "\"}", "{\"name\":\"n1\"}");
        assertTrue(up, up.startsWith("POST:") && up.contains("FILEDATA") && up.contains("name=\"name\"") && up.contains("n1"));

        assertEquals("POST:", mdk.call("net.http.post", url));
        assertEquals("GET:", mdk.call("net.okhttp.get", url));
        assertEquals("POST:", mdk.call("net.okhttp.post", url));
        // Entry 0 is the first GET, sent with no X-K header; entry 1 is kit.post with header value
        // h.
        assertEquals("GET /p?q=1 null", seen.get(0));
        assertEquals("POST /p h", seen.get(1));
        // The second-to-last request is the okhttp GET, sent just before the final okhttp POST.
        assertEquals("GET /p null", seen.get(seen.size() - 2));
        mdk.call("net.okhttp.setUserAgent", "ua1");
        mdk.call("net.okhttp.setCookie", "c=1");
        mdk.call("net.okhttp.get", url);
        // The user agent and the cookie set through the okhttp jobs are sent on its next request.
        assertEquals("ua1; c=1", agents.get(agents.size() - 1));
        // Port 1 refuses the connection, and the failure must come back as null.
        assertNull("a failed request is no empty body", new HttpOk((Activity) null).get("http://127.0.0.1:1/"));
        assertNull(kit.get("http://127.0.0.1:1/"));

        // The download is saved as d.txt in folder dl under external storage.
        assertEquals("true", mdk.call("net.http.download", url, "dl", "d.txt"));
        File got = new File(Environment.getExternalStorageDirectory(), "dl/d.txt");
        assertEquals("GET:", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        // Each /proc/self/fd entry links to a file this process has open; none may still point at
        // the downloaded file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse("download left its file open", got.getCanonicalPath().equals(Files.readSymbolicLink(fd.toPath()).toString()));
            } catch (java.nio.file.NoSuchFileException | java.nio.file.NotLinkException gone) {
            }
        }
    }

    @Test
    public void videoRoomJoinsThroughTheRtcStandIn() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Entering with a name, false and a token starts VideoRoom for a result with request code
        // 1010.
        new ActivityVideoRoom(act).enter("me", "false", "token1");
        idle();
        ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1010, started.requestCode);
        VideoRoom room = Robolectric.buildActivity(VideoRoom.class, started.intent).setup().get();
        idle();
        // The token is accepted, because the room shows no invalid-token toast.
        assertFalse("Room token is invalid".equals(ShadowToast.getTextOfLatestToast()));
        // A remote stream from bob yields a view, and bob takes remote tile A.
        assertNotNull(room.onRemoteStreamAdded("bob", true, true, false, false));
        idle();
        View remoteA = room.findViewById(R.id.video_room_remote_a);
        assertEquals(View.VISIBLE, remoteA.getVisibility());
        assertEquals("bob", ((TextView) remoteA.findViewById(R.id.user_text)).getText().toString());
        // The latest toast is the layout message, with a count of 2 after the remote joined.
        assertEquals("layoutViews:2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoRoomWithoutAUserNameGivesTheRemoteItsTileAndReleasesTheRtcAtDestroy() throws Exception {
        // Only the room token is given, with no user name extra.
        Intent intent = new Intent(app, VideoRoom.class).putExtra(ActivityVideoRoom.APP_BUNDLE_DATA_ROOM_TOKEN, "token1");
        ActivityController<VideoRoom> c = Robolectric.buildActivity(VideoRoom.class, intent).setup();
        VideoRoom room = c.get();
        idle();
        VideoRoomView remoteA = room.findViewById(R.id.video_room_remote_a);
        // The surface returned for bob is the one inside remote tile A, which now carries bob as
        // its uid.
        assertSame(remoteA.getRemoteSurfaceView(), room.onRemoteStreamAdded("bob", true, true, false, false));
        assertEquals("bob", remoteA.getUid());

        // After destroy, the private RTC manager field is read by reflection and must be null.
        c.pause().stop().destroy();
        java.lang.reflect.Field rtc = VideoRoom.class.getDeclaredField("qnRtcManager");
        rtc.setAccessible(true);
        assertNull("the RTC manager is left and destroyed", rtc.get(room));
    }

    @Test
    public void bootStartsCommonServiceAndItsNotifier() throws Exception {
        // The started service is polled up to 100 times, 20 ms apart, about 2 s, until the boot
        // receiver's start shows up.
        new MagicBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(CommonService.class.getName(), started.getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        // Listing the service as running lets ServiceManager.launch see it and skip a second
        // start.
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ServiceManager.launch(app);
        Thread.sleep(500);
        assertNull("started again", shadowOf(app).getNextStartedService());
        // startCommand(0, 1) passes no flags and start id 1; the service then shows the running
        // text in its foreground notification.
        CommonService service = Robolectric.buildService(CommonService.class, started).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.mdk_service_running),
                shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        // An empty channel argument still posts the notification, and it appears under id 1.
        ServiceManager.notifyChannel(app, "", "Title", "Body");
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Title", shadowOf(nm).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void backStopSoundAndARecreatedActivity() {
        ((ActivityBase) mdk.get("win")).stopSoundPool("default"); // nothing played yet

        HtmlActivity again = open(null);
        // getInstance is called for the old activity and then the new one; the instance and its
        // win namespace end up bound to the newest activity.
        MDK.getInstance(act);
        MDK one = MDK.getInstance(again);
        assertSame(again, one.activity);
        assertSame(again, ((ActivityBase) one.get("win")).activity);

        // With a back event set, back goes to the page: the activity stays open and the page hears
        // b1.
        mdk.call("web.setBack", "b1");
        idle();
        act.onBackPressed();
        idle();
        assertFalse(act.isFinishing());
        assertTrue(lastEvent("web.setBack").endsWith("\"b1\")"));
        // An empty name clears the back event, so back finishes the activity again.
        mdk.call("web.setBack", "");
        idle();
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void linksToOtherSitesLeaveTheBridgedView() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Asset pages load inside the view.
        client.shouldOverrideUrlLoading(web, "file:///android_asset/page.html");
        assertEquals("file:///android_asset/page.html", shadowOf(web).getLastLoadedUrl());
        mdk.call("web.setPortal", "http://127.0.0.1:8080/");
        // Pages under the portal set above also load inside the view.
        client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/a");
        assertEquals("http://127.0.0.1:8080/a", shadowOf(web).getLastLoadedUrl());
        // Other sites do not load in the view; instead an ACTION_VIEW intent hands them to another
        // app.
        client.shouldOverrideUrlLoading(web, "https://example.org/x");
        assertEquals("http://127.0.0.1:8080/a", shadowOf(web).getLastLoadedUrl());
        Intent out = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/x", out.getDataString());
    }

    @Test
    public void broadcastsStayInsideTheApp() {
        // Creating the service registers its receiver next to the activity's receiver, so two are
        // expected.
        Robolectric.buildService(CommonService.class).create();
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ActivityWebView.WebViewReceiver || w.broadcastReceiver instanceof CommonService.CommonRecevier) {
                // Each of the two receivers must be registered with RECEIVER_NOT_EXPORTED, so
                // other apps cannot send to them.
                assertTrue(w.broadcastReceiver.toString(), (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                receivers++;
            }
        }
        assertEquals(2, receivers);
        mdk.call("win.toast", "hi");
        ServiceManager.notifyChannel(app, "", "Title", "Body");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts, from the toast and from the notify, must both be limited to
        // this package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 2).getPackage());
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
    }
}
