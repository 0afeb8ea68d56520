package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Splash against the portal stand-in: config, verify, then the main screen loads its home page. */
public class StartTest extends AppTest {
    @Test
    public void splashOpensMainWithHomePage() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // config and verify run on a thread of their own, then the splash stays up to 1.6 s (fake clock)
        assertTrue(waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(11, next[0].getIntExtra("AUTH_STATUS_KEY", -1));

        // onCreate loads the page; later page events (appResume...) are javascript: loads
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).create().get();
        WebView web = main.findViewById(R.id.webview);
        assertEquals("file:///android_asset/apps/edu2017b/homepage.html", shadowOf(web).getLastLoadedUrl());
    }
}
