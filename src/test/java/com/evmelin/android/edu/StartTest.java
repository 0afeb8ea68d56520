package com.evmelin.android.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import portal.PortalServer;

/** Splash against the portal stand-in: config, verify, then the main screen loads its home page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashOpensMainWithHomePage() throws Exception {
        PortalServer portal = new PortalServer(0, Paths.get("stubs/portal/portal-data.json"), Files.createTempDirectory("uploads"));
        try {
            Config.instance = null; // a singleton left by an earlier test holds that test's application
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
            new PilotReceiver().onReceive(app, new Intent().putExtra("portal", portal.root()).putExtra("name", ""));

            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            Intent next = null;
            // config and verify run on a thread of their own, then the splash stays up to 1.6 s (fake clock)
            for (int i = 0; i < 300 && next == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(welcome).getNextStartedActivity();
            }
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(11, next.getIntExtra("AUTH_STATUS_KEY", -1));

            // onCreate loads the page; later page events (appResume...) are javascript: loads
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).create().get();
            WebView web = main.findViewById(R.id.webview);
            assertEquals("file:///android_asset/apps/edu2017b/homepage.html", shadowOf(web).getLastLoadedUrl());
        } finally {
            portal.stop();
        }
    }
}
