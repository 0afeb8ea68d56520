package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Splash against the portal stand-in: config, verify, then the main screen loads its home page. */
public class StartTest extends AppTest {
    @Test
    public void splashOpensMainWithHomePage() throws Exception {
        // the splash stays up to 1.6 s (fake clock) after config and verify
        Intent next = splash();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // 11 is the status getstatus reports while nobody is logged on.
        assertEquals(11, next.getIntExtra("AUTH_STATUS_KEY", -1));

        // onCreate loads the page; later page events (appResume...) are javascript: loads
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).create().get();
        WebView web = main.findViewById(R.id.webview);
        // The first load is the bundled asset page, not a portal URL.
        assertEquals("file:///android_asset/apps/edu2017b/homepage.html", shadowOf(web).getLastLoadedUrl());
    }
}
