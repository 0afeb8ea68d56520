/*
 * Shows a splash screen with one of two random backgrounds while the app configuration is set up
 * and the user is verified, then opens MainActivity with the verification result. When online, a
 * worker thread runs init and verify and then posts to curtainUpHandler. A 16-second timer also
 * posts to the handler if the splash is still up by then. When offline, a thread posts to it at
 * once. The handler works out how much longer to show the splash and calls curtainUp, whose
 * isCurtainUp flag lets only the first post go on. Notification ids from the launch intent are
 * passed on to MainActivity.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import com.evmelin.android.edu.tjnkyy.auth.Authentication;

import java.util.Random;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class WelcomeActivity extends Activity {

    private Config appConfig;
    /**
     * Milliseconds to wait for the online worker before the curtain is forced up anyway.
     */
    private long conTimeout = 16000;
    private MagicActivity magicActivity;
    private Handler curtainUpHandler;
    /**
     * Stays unknown unless verify() finishes or the offline path finds no token; in that case the
     * handler shows a service-invalid toast.
     */
    private int verifyResult = Authentication.AUTH_STATUS_UNKOWN;
    private String msgId = "";
    private String msgType = "";
    private String msgCId = "";
    /**
     * Set by the first curtainUp call; any later post from the timer or the worker only logs.
     */
    private boolean isCurtainUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onCreate]");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);

        int[] backgrounds = new int[] {R.drawable.bg_welcome1, R.drawable.bg_welcome2};
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_welcome);
        Random rng = new Random();

        Bundle bundle = getIntent().getExtras();
        // The three notification values are read only when the mid key is present, and each
        // defaults to an empty string.
        if (bundle != null && bundle.containsKey("B_N_MID")) {
            msgId = bundle.getString("B_N_MID","");
            msgType = bundle.getString("B_N_TYPE","");
            msgCId = bundle.getString("B_N_MSGID","");
        }

        appConfig = Config.getInstance(getApplicationContext());
        // Page settings that are empty or missing get default file names here.
        if (TextUtils.isEmpty(appConfig.getValue("CONF_SETTINGS_HOMEPAGE", ""))) appConfig.setValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");
        if (TextUtils.isEmpty(appConfig.getValue("CONF_SETTINGS_INDEXPAGE", ""))) appConfig.setValue("CONF_SETTINGS_INDEXPAGE", "index.html");
        layout.setBackgroundResource(backgrounds[rng.nextInt(backgrounds.length)]);

        MagicContext magicContext = new MagicContext(getApplicationContext());
        magicContext.appStorage("EDU", MODE_MULTI_PROCESS);

        magicActivity = new MagicActivity(this);

        final long timestamp = System.currentTimeMillis();

        // Created on the main thread, so messages sent from the worker thread are handled on the
        // main thread.
        curtainUpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (verifyResult == Authentication.AUTH_STATUS_UNKOWN) magicActivity.toast(getString(R.string.msg_service_invalid), true);

                long currentTs = System.currentTimeMillis();
                // Keeps the splash up about 1.6 s from the start of onCreate, but waits at least
                // 100 ms: 500 ms elapsed gives 1100 ms, and 3000 ms elapsed gives 1600 - 3000 =
                // -1400, raised to 100.
                long ts = Math.max(1600l - (currentTs - timestamp), 100);

                long span = appConfig.getTimestampSpan();
                Log.v(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler] timestampSpan=" + span);
                // A span above 3,600,000 ms (one hour) only raises a warning toast; startup goes
                // on.
                if (span > 3600000) magicActivity.toast(getString(R.string.msg_error_timestamp_unmatched), true);

                curtainUp(ts);
            }
        };

        final Authentication authen = Authentication.getInstance(getApplicationContext());

        if (magicContext.isNetworkAvailable()) {

            new Thread() {
                @Override
                public void run() {

                    // The user-name header is added before init() runs.
                    appConfig.appendHttpHeader("APPUSRNAME", authen.getName());
                    appConfig.init();
                    Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler]appConfig.init");

                    verifyResult = authen.verify();
                    Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler]verify result = " + verifyResult);
                    curtainUpHandler.sendEmptyMessage(0);
                }
            }.start();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the worker has already raised the curtain, nothing happens. Otherwise
                    // this sends a second message, and whichever message reaches curtainUp first
                    // wins.
                    if (!isCurtainUp) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                magicActivity.toast(getString(R.string.msg_network_unstable), true);
                            }
                        });
                        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:isNetworkAvailable] network unstable!");
                        curtainUpHandler.sendEmptyMessage(0);
                    }
                }
            }, conTimeout);

        } else {
            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:isNetworkAvailable] Offline!");
            magicActivity.toast(getString(R.string.msg_network_invalid), true);

            // With no stored token the user is marked unauthenticated. With a token, verifyResult
            // stays unknown, so the handler shows the service-invalid toast.
            if (TextUtils.isEmpty(authen.getToken())) verifyResult = Authentication.AUTH_STATUS_UNAUTH;

            new Thread() {
                @Override
                public void run() {
                    curtainUpHandler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    private void curtainUp(long waitTime) {
        if (!isCurtainUp) {
            isCurtainUp = true;
            // If the configuration is not ready, the flag is already set, so no later message
            // retries; the splash stays up with an init-failed toast.
            if (appConfig.isReady()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent it = new Intent(WelcomeActivity.this, MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("AUTH_STATUS_KEY", verifyResult);
                        // Notification extras are passed on only when a message id arrived with
                        // the launch intent.
                        if (!TextUtils.isEmpty(msgId)) {
                            bundle.putString("B_N_MID", msgId);
                            bundle.putString("B_N_TYPE", msgType);
                            bundle.putString("B_N_MSGID", msgCId);
                        }
                        it.putExtras(bundle);
                        // CLEAR_TOP together with finish() below means the splash does not stay on
                        // the back stack under MainActivity.
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // fade animation
                        finish();
                    }
                }, waitTime);

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        magicActivity.toast(getString(R.string.msg_error_init_failed), true);
                    }
                });
            }
        } else {
            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUp] has been done!");
        }
    }

    @Override
    public void onStop() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onStop]");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onDestroy]");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onResume]");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onPause]");
        super.onPause();
    }

}
