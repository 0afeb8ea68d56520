/*
 * Drives the main, HTML window, menu and chat screens the way their pages do: each test calls the
 * bridge object edu() returns, then checks the URL the WebView last loaded, widget state, toasts
 * and the events sent back to the page. Child screens are started by bridge calls on main and
 * built from the recorded intent at a given request code. Their results go back through
 * receiveResult or deliver, after which main's bridge or the page events show the change. Two
 * further tests cover lifecycle: main's banner thread ends once main is destroyed, and ChatBack
 * captures the result chat finishes with on back.
 */
package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Main, Html, Menu and Chat screens through the bridge as the pages call it, logged in at the portal. */
public class ScreenJobsTest extends AppTest {
    private MainActivity main;
    private Education edu;

    /** Main as the splash starts it (AUTH_STATUS_KEY), logged in as homepage.html does. */
    private void mainLoggedIn() throws Exception {
        // Sets the main and edu fields; every test but the banner one starts here.
        main = startMain();
        edu = edu(main);
        edu.call("logoncallback", "ANN", portalLogin("ANN", "ann1").toString());
    }

    private static String url(Activity a) {
        // Event loads are javascript: URLs too, so after an event this returns that script instead
        // of the page address.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private boolean sent(String event) {
        // Plain substring match against every event sent so far.
        return events().stream().anyMatch(u -> u.contains(event));
    }

    @Test
    public void mainTabsHeaderEventsBackAndErrorPage() throws Exception {
        mainLoggedIn();
        // Runs startup work queued on the main looper before the bridge switches pages.
        shadowOf(Looper.getMainLooper()).idle();
        edu.call("showmain");
        assertTrue(url(main).endsWith("apps/edu2017b/index.html"));
        RadioGroup tabs = main.findViewById(R.id.menu);
        // The function tab is the one checked on arrival.
        assertEquals(R.id.menuFunction, tabs.getCheckedRadioButtonId());
        tabs.check(R.id.menuMessage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("msg", edu.call("getcurrentpage"));
        // the event reaches the page through WebViewReceiver as a javascript: load
        assertEquals("javascript:window.emitAppEvent(\"switchPage\", \"msg\")", url(main));

        Button msgTab = main.findViewById(R.id.menuMessage);
        edu.call("markbadge", "msg", "3");
        // Index 1 of the compound drawables is the top one, which must come from the badge
        // resource after markbadge.
        assertEquals(R.drawable.menu_btn_message_badge, shadowOf(msgTab.getCompoundDrawables()[1]).getCreatedFromResId());

        edu.call("settitle", "Notices");
        edu.call("setbannerbgcolor", "#336699");
        edu.call("setoptionbtn", "Add", "TRUE", "TRUE", "notice_add", "k=1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notices", ((TextView) main.findViewById(R.id.headerText)).getText().toString());
        // The six-digit colour is expected back as the fully opaque 0xff336699.
        assertEquals(0xff336699, ((ColorDrawable) main.findViewById(R.id.layout_header).getBackground()).getColor());
        main.findViewById(R.id.header_optionBtn).performClick();
        // The option button opens a window for a result, carrying the page and parameter set by
        // setoptionbtn.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("notice_add", opened.getStringExtra("BUNDLE_WEBVIEW_HOMEPAGE"));
        assertEquals("k=1", opened.getStringExtra("BUNDLE_WEBVIEW_PARAMETER"));

        WebView web = main.findViewById(R.id.webview);
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs()); // file pages read no other files
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://nohost/");
        // Main shows error/404.html under android_asset, a different path from the one the menu
        // screen uses.
        assertEquals("file:///android_asset/error/404.html", url(main));

        edu.call("showhome");
        assertTrue(url(main).endsWith("apps/edu2017b/homepage.html"));
        // The home page hides the tab bar.
        assertEquals(View.GONE, main.findViewById(R.id.layout_menu).getVisibility());

        main.onBackPressed();
        // The first back only shows the press-again toast.
        assertEquals(main.getString(R.string.msg_pressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // A second back finishes main.
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainsBannerThreadEndsWithIt() throws Exception {
        // Threads are snapshotted before setup, so the banner thread is found as a new thread
        // whose class is an inner class of MainActivity. If no such thread started,
        // findFirst().get() throws and the test fails.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("AUTH_STATUS_KEY", 11)).setup();
        Thread banner = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                && t.getClass().getName().startsWith(MainActivity.class.getName() + "$")).findFirst().get();
        c.pause().stop().destroy();
        // After destroy the banner thread must stop on its own.
        assertTrue(waitFor(() -> !banner.isAlive()));
    }

    @Test
    public void htmlWindowReturnsItsPageToTheOpener() throws Exception {
        mainLoggedIn();
        edu.call("openwinwithoption", "news", "id=7", "opt");
        Opened started = new Opened(main);
        // The window is opened with request code 4.
        HtmlActivity html = started.open(HtmlActivity.class, 4);
        assertEquals("file:///android_asset/apps/edu2017b/news.html", url(html));
        Education htmlEdu = edu(html);
        assertEquals("id=7", htmlEdu.call("getwinparam"));
        // The value set here replaces id=7 as what the opener receives.
        htmlEdu.call("setwinparam", "read=7");
        html.onBackPressed();
        assertTrue(html.isFinishing());
        assertEquals(10, shadowOf(html).getResultCode());
        // Passes the window's result code and result intent back to main, which must emit
        // page_return with the page name and read=7.
        shadowOf(main).receiveResult(started.intent, 10, shadowOf(html).getResultIntent());
        assertTrue(sent("\"invokeAction\", \"page_return\", \"news\", \"read=7\""));
    }

    @Test
    public void menuBarPopupRefreshAndErrorPage() throws Exception {
        mainLoggedIn();
        // Two top-level items; the second has a child list, so it opens a popup instead of acting.
        edu.call("openmenu", "class", "c=1",
                "[{\"title\":\"Add\",\"action\":\"add\"},{\"title\":\"More\",\"child\":[{\"title\":\"Del\",\"action\":\"del\"}]}]");
        MenuActivity menu = new Opened(main).open(MenuActivity.class, 6);
        assertEquals("file:///android_asset/apps/edu2017b/class.html", url(menu));
        ViewGroup bar = menu.findViewById(R.id.layout_menu);
        // The bar gets one view per top-level item.
        assertEquals(2, bar.getChildCount());
        bar.getChildAt(0).performClick();
        assertTrue(sent("\"ans_menu\", \"add\""));
        bar.getChildAt(1).performClick();
        // The popup is the latest one shown; its first child is the Del entry.
        ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        popup.getChildAt(0).performClick();
        assertTrue(sent("\"ans_menu\", \"del\""));

        // the page takes over pull-to-refresh; a pull then asks it to refresh (slip §6 item 1)
        edu(menu).call("customiserefresh");
        SwipeRefreshLayout swipe = menu.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout keeps its listener in the private mListener field. Calling onRefresh
        // on it directly stands for a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(sent("\"invokeAction\", \"page_refresh\""));

        // any load error shows the bundled page (slip §6 item 2: error codes are negative)
        WebView web = menu.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://nohost/");
        assertEquals("file:///android_asset/404.html", url(menu));
    }

    @Test
    public void chatSendsTextPicksImagesAndRecordsVoice() throws Exception {
        // Recording writes into the voice cache under external storage, so storage is reported
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mainLoggedIn();
        edu.call("openchat", "chat", "g1", "");
        // The bridge reports the chat open right after the call, before the screen is built.
        assertEquals("TRUE", edu.call("ischatwinopen"));
        Opened started = new Opened(main);
        // Chat is opened with request code 5.
        ChatActivity chat = started.open(ChatActivity.class, 5);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver instanceof WebViewReceiver)
                .allMatch(r -> (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0)); // only the app's own broadcasts
        EditText box = chat.findViewById(R.id.footer_chatMessage);
        View send = chat.findViewById(R.id.footer_sendMessage);
        box.setText("hello");
        send.performClick();
        assertTrue(sent("\"invokeAction\", \"send_msg\", \"hello\""));
        // A sent text clears the input box.
        assertEquals("", box.getText().toString());
        SystemClock.sleep(1100);
        // With the box now empty and more than a second after the last send, the same button opens
        // the image picker.
        send.performClick();
        assertEquals(ImagePickerActivity.class.getName(),
                shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Switches the footer to voice input so the talk button can be pressed.
        chat.findViewById(R.id.footer_voice).performClick();
        View talk = chat.findViewById(R.id.footer_sendVoice);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Pressing and releasing at once gives a recording too short to send, reported by the
        // formatted toast.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(chat.getString(R.string.msg_record_fail_too_short), 1), ShadowToast.getTextOfLatestToast());

        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // the shadow recorder writes nothing: the microphone's bytes go into its output file
        File rec = new File(Environment.getExternalStorageDirectory(), "com.evmelin.android.edu/voice/cache/recording.mp3");
        Files.write(rec.toPath(), new byte[] {1, 2, 3});
        // Held for more than a second before release, so the recording is long enough and is sent
        // as a send_voice event with a JSON argument.
        Thread.sleep(1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitFor(() -> sent("\"send_voice\", \"{")));

        // A result of 20 from chat makes main report the chat closed.
        shadowOf(main).receiveResult(started.intent, 20, null);
        assertEquals("FALSE", edu.call("ischatwinopen"));
    }

    /** Chat that notes the result its first finish() goes out with, as Android sends it then. */
    public static class ChatBack extends ChatActivity {
        /**
         * Starts as RESULT_CANCELED and, like the live player's subclass, is overwritten only by
         * the first finish().
         */
        int resultAtFinish = Activity.RESULT_CANCELED;

        @Override
        public void finish() {
            if (!isFinishing()) resultAtFinish = shadowOf(this).getResultCode();
            super.finish();
        }
    }

    @Test
    public void backKeyClosesChatWithItsResult() throws Exception {
        mainLoggedIn();
        edu.call("openchat", "chat", "g1", "");
        Opened started = new Opened(main);
        ChatBack chat = Robolectric.buildActivity(ChatBack.class, started.intent).setup().get();
        chat.onBackPressed();
        // Back must finish chat with result code 20 already set.
        assertEquals(20, chat.resultAtFinish);
        started.deliver(chat);
        // Delivering that result to main closes the chat as far as the bridge reports.
        assertEquals("FALSE", edu.call("ischatwinopen"));
    }
}
