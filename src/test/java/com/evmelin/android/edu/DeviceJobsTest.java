/*
 * Runs the device-facing bridge jobs the way a page calls them: each test builds MainActivity as
 * the splash starts it, calls its Education, and checks the screen, intent, toast or dialog that
 * follows. Screens started for a result are built from the recorded intent through Opened, driven
 * by their own views, and their results are delivered back to main as the framework would. The
 * page's answers are read as the javascript: event URLs broadcast so far. Device state such as
 * storage, location, downloads and the clock is set through Robolectric shadows.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.VideoView;
import com.pili.pldroid.player.widget.PLVideoView;
import com.yzq.zxinglibrary.android.CaptureActivity;
import java.text.SimpleDateFormat;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Video, pickers, scanner, location, payment, links, dialogs and the device calls, through the bridge as a page calls them. */
public class DeviceJobsTest extends AppTest {
    /**
     * Rebuilt by main() in each test.
     */
    private MainActivity main;
    private Education edu;
    /**
     * The last screen opened for a result; back() delivers through it, so it has to be the screen
     * being finished.
     */
    private Opened started;

    /** Main as the splash starts it; its Education is the page's ESMS3Edu. */
    private void main() throws Exception {
        main = startMain();
        edu = edu(main);
    }

    /** Builds the screen the last bridge call started for a result, with that intent. */
    private <T extends Activity> T open(Class<T> c, int code) {
        // Reads main's next activity started for a result and asserts its class and request code
        // before building it.
        return (started = new Opened(main)).open(c, code);
    }

    /** Hands the finished screen's result back to main, as the framework does. */
    private void back(Activity a) {
        started.deliver(a);
    }

    private static void idle() {
        // Runs the main-looper tasks already due without moving the clock, so posted UI work and
        // broadcasts are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void videoPlaysDownloadsAndRemoves() throws Exception {
        // With storage mounted, the download has a place to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main();
        String url = portal.root() + "rpc/system/config/";
        edu.call("openvideo", "Film", url);
        // Request code 2 is the one openvideo uses for both players in this class.
        VideoActivity video = open(VideoActivity.class, 2);
        VideoView view = video.findViewById(R.id.videoview);
        assertEquals(url, shadowOf(view).getVideoURIString());
        video.findViewById(R.id.header_playBtn).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());

        Button operate = video.findViewById(R.id.operateBtn);
        // Starting the download disables the button until the download finishes.
        operate.performClick();
        assertFalse(operate.isEnabled());
        // the download's FILE_OPERATED broadcast re-enables the button, now to remove the cached file
        assertTrue(waitFor(operate::isEnabled));
        assertEquals(video.getString(R.string.btn_video_remove), operate.getText().toString());
        // Once downloaded, the view plays the cached file under external storage instead of the
        // URL.
        assertTrue(shadowOf(view).getVideoPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        operate.performClick();
        assertTrue(waitFor(operate::isEnabled));
        // After removal, the button offers the download again.
        assertEquals(video.getString(R.string.btn_video_download), operate.getText().toString());
    }

    @Test
    public void liveVideoClosesWhenItsTtlRunsOut() throws Exception {
        main();
        // The third argument is the time to live in milliseconds.
        edu.call("openvideo", "Live", "rtmp://127.0.0.1/live/s1", "30000");
        VideoLiveActivity live = open(VideoLiveActivity.class, 2);
        PLVideoView view = live.findViewById(R.id.videoview);
        assertEquals("rtmp://127.0.0.1/live/s1", shadowOf(view).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // At 29 of the 30 seconds the player is still open; the next second ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(live.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(live.getString(R.string.msg_video_timeout), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        // Result code 10 is also what the page receives in page_return, together with the request
        // code 2.
        assertEquals(10, shadowOf(live).getResultCode());
        back(live);
        assertTrue(events().contains(event("invokeAction", "page_return", "2", "10")));
    }

    @Test
    public void pickersFillTimeAndDate() throws Exception {
        main();
        edu.call("picktime", "t1");
        TimePickerActivity time = open(TimePickerActivity.class, 8);
        TimePicker tp = time.findViewById(R.id.timePicker);
        // Nine and five come back zero-padded, as 09:05.
        tp.setCurrentHour(9);
        tp.setCurrentMinute(5);
        time.findViewById(R.id.confirmBtn).performClick();
        back(time);
        assertTrue(events().contains(event("invokeAction", "fill_time", "t1", "09:05")));

        // The date passed in is where the picker starts, shown by its year. Confirming it
        // unchanged returns the date with slashes instead of dashes.
        edu.call("pickdate", "d1", "2024-05-31");
        DatePickerActivity date = open(DatePickerActivity.class, 7);
        assertEquals(2024, ((DatePicker) date.findViewById(R.id.datePicker)).getYear());
        date.findViewById(R.id.confirmBtn).performClick();
        back(date);
        assertTrue(events().contains(event("invokeAction", "fill_date", "d1", "2024/05/31")));
    }

    @Test
    public void scannedCodeAndLocationReachThePage() throws Exception {
        main();
        edu.call("scancode", "s1");
        // The scanner is opened with request code 1001; the code is typed into its text field
        // instead of being scanned.
        CaptureActivity scan = open(CaptureActivity.class, 1001);
        scan.codeText.setText("ABC-123");
        scan.okButton.performClick();
        back(scan);
        // scanCode sends the code first and the caller's id second.
        assertTrue(events().contains(event("scanCode", "ABC-123", "s1")));

        // AppTest does not grant the location permissions, so they are added here before locate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        edu.call("locate", "once");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(121.5);
        here.setLatitude(25.0);
        // The fix reaches the listener once the looper is idled; the page receives longitude, then
        // latitude, as text.
        shadowOf(lm).simulateLocation(here);
        idle();
        assertTrue(events().contains(event("location", "121.5", "25.0")));
        // "once": the next fix is not sent
        here.setLongitude(122.0);
        shadowOf(lm).simulateLocation(here);
        idle();
        assertEquals(1, events().stream().filter(u -> u.contains("\"location\"")).count());
    }

    @Test
    public void paymentsAnswerUnpaid() throws Exception {
        main();
        edu.call("alipay", "order-1");
        edu.call("wxpay", "order-2");
        // The answers can arrive after the calls return, so they are waited for.
        assertTrue(waitFor(() -> events().contains(event("invokeAction", "alipay", "UNPAID"))
                && events().contains(event("invokeAction", "wxpay", "UNPAID"))));
    }

    @Test
    public void linksDownloadApksAndOpenAppSchemes() throws Exception {
        main();
        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An .apk link is taken over by the client, which returns true and queues a download
        // instead of loading it.
        assertTrue(client.shouldOverrideUrlLoading(web, portal.root() + "app/edu.apk"));
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = shadowOf(dm).getRequest(0);
        // The queued URI is not the link as given: the pilot tag, in lower case, is added to the
        // file name.
        assertEquals(portal.root() + "app/edu-" + Config.PILOT_TAGNAME.toLowerCase() + ".apk", shadowOf(req).getUri().toString());
        // the finished download is handed to the package installer
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());

        // Links with an app scheme open outside the app through ACTION_VIEW.
        client.shouldOverrideUrlLoading(web, "weixin://dl/business");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://dl/business", view.getDataString());
        client.shouldOverrideUrlLoading(web, "original://https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(main).getNextStartedActivity().getDataString());
        // A portal page is loaded in the WebView itself.
        client.shouldOverrideUrlLoading(web, portal.root() + "page.html");
        assertEquals(portal.root() + "page.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void alertAndConfirmAnswerThePage() throws Exception {
        main();
        // The arguments are title, message, the id the answer carries, and the button label.
        edu.call("alert", "Note", "Saved", "a1", "OK");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(events().contains(event("invokeAction", "alert", "a1")));

        edu.call("confirm", "Leave", "Sure?", "c1", "Yes", "No");
        idle();
        // The first label, "Yes", is on the negative button.
        assertEquals("Yes", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // confirmperform answers the open confirm without a click; "true" gives the first label.
        edu.call("confirmperform", "true");
        idle();
        assertTrue(events().contains(event("invokeAction", "confirm", "c1", "Yes")));
        edu.call("confirm", "Leave", "Sure?", "c2", "Yes", "No");
        idle();
        // The CONFIRM::FALSE text answers the open confirm with the second label.
        edu.call("clicknativebytext", "CONFIRM::FALSE");
        idle();
        assertTrue(events().contains(event("invokeAction", "confirm", "c2", "No")));
    }

    @Test
    public void dialCalendarNetworkAndNfc() throws Exception {
        main();
        // The number opens the dialer through ACTION_DIAL.
        edu.call("dialphone", "0212345678");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        edu.call("addcalendar", "Meeting", "Room 3", "2024-05-31", "09:00", "10:30");
        Intent cal = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, cal.getAction());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Date and time are joined and read in the default time zone; begin and end are compared
        // as epoch milliseconds.
        assertEquals(f.parse("2024-05-31 09:00").getTime(), cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(f.parse("2024-05-31 10:30").getTime(), cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // An unreadable date gives a toast and starts no activity.
        edu.call("addcalendar", "Meeting", "Room 3", "someday", "", "");
        idle();
        assertEquals(main.getString(R.string.msg_err_calendar_bad_param), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        assertEquals(".APN.", edu.call("getnetworktype")); // the phone's network is mobile data
        // With no NFC support on the Robolectric device, watchnfc returns Init Failed and shows a
        // toast.
        assertEquals("Init Failed", edu.call("watchnfc", "n1"));
        assertEquals(main.getString(R.string.msg_nfc_not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testHooksClickAndEditNativeViews() throws Exception {
        main();
        // Logs on with the name in upper case, the form a user may type it in.
        edu.call("logoncallback", "ANN", portalLogin("ANN", "ann1").toString());
        idle();
        // A native view is clicked by its visible text; the contact menu switches the current page
        // to contact.
        edu.call("clicknativebytext", main.getString(R.string.menu_contact));
        idle();
        assertEquals("contact", edu.call("getcurrentpage"));

        // The chat screen opens with request code 5 and has a bridge of its own.
        edu.call("openchat", "chat", "g1", "");
        ChatActivity chat = open(ChatActivity.class, 5);
        Education chatEdu = edu(chat);
        // The view is named by its resource id name, and the text is set on the UI thread once the
        // looper is idled.
        chatEdu.call("editnativebyid", "footer_chatMessage", "hello");
        idle();
        assertEquals("hello", ((EditText) chat.findViewById(R.id.footer_chatMessage)).getText().toString());
        chatEdu.call("clicknativebyid", "footer_sendMessage");
        idle();
        // Sending passes the typed text to the page as send_msg.
        assertTrue(events().contains(event("invokeAction", "send_msg", "hello")));
    }

    @Test
    public void errorPathsOfVideoAndScan() throws Exception {
        main();
        // a broken stream closes the player; a timeout is worth a retry
        edu.call("openvideo", "Live", "http://127.0.0.1/live/s1.m3u8");
        VideoLiveActivity live = open(VideoLiveActivity.class, 2);
        PLVideoView view = live.findViewById(R.id.videoview);
        // The error is fired through the player's own listener; the screen shows the retry toast,
        // finishes and sets result 10.
        shadowOf(view).getOnErrorListener().onError(null, 1, -110);
        assertEquals(live.getString(R.string.msg_video_error_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(live.isFinishing());
        assertEquals(10, shadowOf(live).getResultCode());

        // no external storage: nothing to download into
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        edu.call("openvideo", "Film", portal.root() + "film.mp4");
        VideoActivity video = open(VideoActivity.class, 2);
        // With storage removed, pressing the button gives the download-failure toast.
        video.findViewById(R.id.operateBtn).performClick();
        idle();
        assertEquals(video.getString(R.string.msg_download_fail), ShadowToast.getTextOfLatestToast());

        // a cancelled scan still answers the page, with no code
        edu.call("scancode", "s2");
        // The scanner is recorded but never built; a cancelled result with no data is delivered
        // straight to main.
        started = new Opened(main);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(events().contains(event("scanCode", "", "s2")));
    }
}
