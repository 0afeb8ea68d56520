/*
 * Splash screen that picks a background, fills in default config pages, asks for runtime
 * permissions and verifies the user before opening MainActivity. Once the permission step passes,
 * permissionHandler takes one of two paths. With a network, it starts a worker that initialises
 * config and runs verification, backed by a connection timeout. Offline, it only marks a missing
 * token as unauthorised. Every path posts to curtainUpHandler, which warns about an unknown status
 * or a clock mismatch and calls curtainUp. curtainUp launches MainActivity once config is ready,
 * after whatever remains of the minimum splash time, forwarding the verify status and any
 * notification extras. isCurtainUp limits this to a single launch.
 */
package com.evmelin.android.edu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evmelin.android.edu.auth.Authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class WelcomeActivity extends Activity{
    private Config appConfig;
    private MagicActivity magicActivity;
    /**
     * Milliseconds the online path waits for the worker before forcing curtainUpHandler anyway.
     */
    private long conTimeout = 16000L;
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private int permissionRequestCode = 10001;

    private Handler curtainUpHandler;
    /**
     * Written by the worker thread and read on the main thread when the handler and the delayed
     * launch run.
     */
    private int verifyResult = Authentication.AUTH_STATUS_UNKOWN;
    /**
     * Notification extras. They stay empty unless the launching intent carries B_N_MID, and are
     * forwarded only when msgId is non-empty.
     */
    private String msgId = "", msgType = "", msgCId = "";
    private boolean isCurtainUp = false;
    private Handler permissionHandler;
    private String permissionRationale;
    private HashMap<String, String> permissionDict;
    private Message permissionMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onCreate]");
        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Layout
        setContentView(R.layout.welcome);
        // Background
        int[] resId = {R.drawable.bg_welcome1};
        // Zero when the app has no bg_welcome2 drawable, which leaves the single default
        // background.
        int tallResId = getResources().getIdentifier("bg_welcome2", "drawable", getPackageName());
        if(tallResId > 0) {
            // Fallback used if reading the display metrics fails; 0.56 is above 0.5, so the
            // fallback keeps the normal background.
            float ratio = 0.56F;
            try {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                ratio = (float)(width) / (float)(height);
                Log.v(Config.APP_LOG_TAG, "Screen metrics, " + width + ":" + height + "=" + ratio);
            } catch (Exception e) {}
            // Use the tall background on narrow screens
            if(Float.compare(ratio, 0.5F) <= 0) {
                resId[0] = tallResId;
            }
        }
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_welcome);
        Random rng = new Random();
        // Get params for message
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("B_N_MID")) {
            msgId = extras.getString("B_N_MID", "");
            msgType = extras.getString("B_N_TYPE", "");
            msgCId = extras.getString("B_N_MSGID", "");
        }
        // Check config
        appConfig = Config.getInstance(getApplicationContext());
        // homepage
        if(TextUtils.isEmpty(appConfig.getValue("CONF_SETTINGS_HOMEPAGE", ""))) {
            appConfig.setValue("CONF_SETTINGS_HOMEPAGE", "homepage.html");
        }
        // indexpage
        if(TextUtils.isEmpty(appConfig.getValue("CONF_SETTINGS_INDEXPAGE", ""))) {
            appConfig.setValue("CONF_SETTINGS_INDEXPAGE", "index.html");
        }
        // Set background
        layout.setBackgroundResource(resId[rng.nextInt(resId.length)]);
        // Context and environment
        final MagicContext magicContext = new MagicContext(getApplicationContext());
        magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
        // UI tools
        magicActivity = new MagicActivity(this);

        final long timestamp = System.currentTimeMillis();
        curtainUpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // This handler can be reached by the verify thread, the timeout or the offline
                // path; curtainUp ignores every call after the first that found config ready.
                if (verifyResult == Authentication.AUTH_STATUS_UNKOWN) {
                    magicActivity.toast(getString(R.string.msg_service_invalid), true);
                }
                // Remaining splash time. With a 3000 ms splash rule and 1200 ms already gone, the
                // launch waits 1800 ms; once the time is used up it still waits the 100 ms floor.
                long waitTime = Config.RULE_VALUE_SPLASHSCREEN - (System.currentTimeMillis() - timestamp);
                waitTime = Math.max(waitTime, 100L);
                long timestampSpan = appConfig.getTimestampSpan();
                Log.v(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler] timestampSpan=" + timestampSpan);
                // A clock offset over one hour (3600000 ms) only warns and does not block the
                // launch.
                if (timestampSpan > 3600000L) {
                    magicActivity.toast(getString(R.string.msg_error_timestamp_unmatched), true);
                }
                curtainUp(waitTime);
            }
        };

        permissionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final Authentication authen = Authentication.getInstance(getApplicationContext());
                if (magicContext.isNetworkAvailable()) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Runs on a worker thread so that config init and verification do not
                            // hold up the main thread. The header is added before init, and init
                            // finishes before verify runs.
                            appConfig.appendHttpHeader("APPUSRNAME", authen.getName());
                            appConfig.init();
                            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler]appConfig.init");
                            verifyResult = authen.verify();
                            Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:curtainUpHandler]verify result = " + verifyResult);
                            // curtainUpHandler was created on the main thread, so this message
                            // hands control back there.
                            curtainUpHandler.sendEmptyMessage(0);
                            return;
                        }
                    }.start();
                    // Races the worker thread: whichever reaches curtainUp first with config ready
                    // wins, and isCurtainUp makes the later one do nothing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // isCurtainUp is set only once config is ready, so after a failed init
                            // this still forces another attempt.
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
                    // Offline with no stored token means unauthorised. With a token, the status
                    // stays unknown and the handler shows the invalid-service toast.
                    if(TextUtils.isEmpty(authen.getToken())) {
                        verifyResult = Authentication.AUTH_STATUS_UNAUTH;
                    }
                    new Thread() {
                        public void run() {
                            curtainUpHandler.sendEmptyMessage(0);
                            return;
                        }
                    }.start();
                }
            }
        };

        // Check permissions
        ArrayList permissions = new ArrayList();
        permissionRationale = getString(R.string.msg_err_permission_not_granted);
        permissionMessage = new Message();
        String[] permArr = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS
        };
        permissionDict = new HashMap<>();
        permissionDict.put(permArr[0], getString(R.string.msg_permission_camera));
        permissionDict.put(permArr[1], getString(R.string.msg_permission_record_audio));
        permissionDict.put(permArr[2], getString(R.string.msg_permission_read_phone_state));
        permissionDict.put(permArr[3], getString(R.string.msg_permission_read_external_storage));
        permissionDict.put(permArr[4], getString(R.string.msg_permission_write_external_storage));
        permissionDict.put(permArr[4], getString(R.string.msg_permission_write_settings));

        // Below Android 6.0 permissions are granted at install time, so the flow goes straight to
        // permissionHandler.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean showRationale = false;
            for (int i = 0; i < permArr.length; i++) {
                if (this.checkSelfPermission(permArr[i]) != PackageManager.PERMISSION_GRANTED) {
                    // The rationale toast shows if any missing permission qualifies for one; every
                    // missing permission is requested either way.
                    if (this.shouldShowRequestPermissionRationale(permArr[i])) {
                        showRationale = true;
                    }
                    permissions.add(permArr[i]);
                }
            }
            if (permissions.size() > 0) {
                if(showRationale) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            magicActivity.toast(permissionRationale, true);
                        }
                    });
                }
                // The flow then continues in onRequestPermissionsResult.
                this.requestPermissions((String[])permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            } else {
                permissionHandler.sendMessage(permissionMessage);
            }
        } else {
            permissionHandler.sendMessage(permissionMessage);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String denies = "";
        // Joins the labels of denied permissions with ';', so two labelled denials give
        // "label1;label2" inside the brackets. A denied permission with no label in permissionDict
        // adds nothing and so does not stop the flow.
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if(permissionDict.containsKey(permissions[i])) {
                    denies += (TextUtils.isEmpty(denies)?"":";") +  permissionDict.get(permissions[i]);
                }
            }
        }
        if(TextUtils.isEmpty(denies)) {
            permissionHandler.sendMessage(permissionMessage);
        } else {
            // After any labelled denial the splash stays up with this toast, and nothing requests
            // the permissions again.
            magicActivity.toast(permissionRationale + "[" + denies + "]" , true);
        }
    }

    private void curtainUp(long waitTime) {
        if(!isCurtainUp) {
            // When config is not ready the flag stays unset, so a later call from the worker (after
            // the timeout) still moves on; once set, later calls return without acting.
            if (appConfig.isReady()) {
                isCurtainUp = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // CLEAR_TOP brings back an existing MainActivity in the task by clearing
                        // whatever sits above it, and finish removes the splash from the back
                        // stack.
                        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                        Bundle extras = new Bundle();
                        // Carries the status as it stands when the delayed launch runs, not as it
                        // was when curtainUp was called.
                        extras.putInt("AUTH_STATUS_KEY", verifyResult);
                        if (!TextUtils.isEmpty(msgId)) {
                            extras.putString("B_N_MID", msgId);
                            extras.putString("B_N_TYPE", msgType);
                            extras.putString("B_N_MSGID", msgCId);
                        }
                        intent.putExtras(extras);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        WelcomeActivity.this.startActivity(intent);
                        WelcomeActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        WelcomeActivity.this.finish();
                    }
                }, waitTime);
            } else {
                runOnUiThread(new Runnable() {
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
    public void onStop () {
        Log.d(Config.APP_LOG_TAG, "[WelcomeActivity:onStop]");
        super.onStop();
    }

    @Override
    public void onDestroy () {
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
