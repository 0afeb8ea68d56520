/*
 * Serves as the app's entry screen. It either forwards to WelcomeActivity, carrying any
 * notification extras, or, when the intent shows it came from there, builds the main web shell.
 * getBundle fills the msg fields and comeFromWelcome from the intent before anything else runs. On
 * the build path, the WebView, bottom menu, badges and cookies are handed to one Education
 * instance, and the later lifecycle callbacks forward to it. A main-thread Handler, plus a
 * background thread when there are several slogans, rotates slogans in the header, and a broadcast
 * receiver scoped to this app feeds requests into the WebView.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evmelin.android.edu.push.Push;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

/**
 * Implements ViewFactory so the header TextSwitcher can create its TextViews through makeView.
 */
public class MainActivity extends Activity implements ViewSwitcher.ViewFactory {
    /**
     * Keys under which onSaveInstanceState stores the home flag and current channel;
     * judgeRedirectPage reads them back when a saved state exists.
     */
    private final String BUNDLE_SAVED_SHOWINGHOME = "BUNDLE_SAVED_SHOWINGHOME";
    private final String BUNDLE_SAVED_CUR_CHANNEL = "BUNDLE_SAVED_CUR_CHANNEL";
    private Education education;
    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private ImageButton exitButton;
    private RadioGroup menuRadioGroup;
    private LinearLayout menuLayout;
    private TextView msgTextView;
    private WebView webView;
    private WebViewReceiver webViewReceiver;
    /**
     * Set by getBundle only when the intent carries AUTH_STATUS_KEY; while false, onCreate
     * forwards to WelcomeActivity and builds no UI.
     */
    private boolean comeFromWelcome = false;

    /**
     * Notification data from the intent extras. These stay empty strings when absent, so the
     * isEmpty and equals checks below never see null.
     */
    private String msgId = "", msgType = "", msgCId = "", msgRaw = "";

    private TextView headerText;
    private TextSwitcher headerTextSwitcher;
    private String[] slogan;
    /**
     * Index of the next slogan to show; bannerHandler wraps it to 0 once it reaches slogan.length.
     */
    private int sloganPos = 0;
    private Handler bannerHandler;
    private Thread bannerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        ActivityBase.setImmersiveMode(this, "");

        // Must run first, because it sets comeFromWelcome and the msg fields that both branches
        // below depend on.
        getBundle();
        if (!comeFromWelcome) {
            Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
            Bundle bs = new Bundle();
            // Notification extras are forwarded under the same keys getBundle reads, and only when
            // a message id is present.
            if (!TextUtils.isEmpty(msgId)) {
                bs.putString("B_N_MID", msgId);
                bs.putString("B_N_MSG", msgRaw);
                bs.putString("B_N_TYPE", msgType);
                bs.putString("B_N_MSGID", msgCId);
                intent.putExtras(bs);
            }
            // CLEAR_TOP plus finish() keeps this unbuilt instance from staying on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MainActivity.this.startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.main);
            // Preload Push
            Push.init(getApplicationContext());
            // Clear Notification Bar
            Push.clear(getApplicationContext());
            // Entry is MainActivity
            education = new Education(MainActivity.this);

            magicActivity = new MagicActivity(MainActivity.this);
            magicContext = new MagicContext(getApplicationContext());
            magicContext.appStorage("EDU");
            msgTextView = (TextView) findViewById(R.id.appMessage);

            headerText = (TextView) findViewById(R.id.headerText);
            headerTextSwitcher = (TextSwitcher) findViewById(R.id.headerSwitcher);
            headerTextSwitcher.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            // Slogans slide in over 3200 ms and out over 1200 ms.
            in.setDuration(3200);
            out.setDuration(1200);
            headerTextSwitcher.setInAnimation(in);
            headerTextSwitcher.setOutAnimation(out);

            // Created on the UI thread, so each tick from rollBanner's thread is handled here,
            // where the view may be touched. The wrap check comes before indexing: with three
            // slogans, positions 0, 1 and 2 are shown, then 0 again.
            bannerHandler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (sloganPos == slogan.length) {
                        sloganPos = 0;
                    }
                    headerTextSwitcher.setText(slogan[sloganPos]);
                    sloganPos++;
                }
            };

            // A non-empty config name replaces the whole array with one entry, which also means no
            // rolling thread is started.
            slogan = getResources().getStringArray(R.array.app_slogn);
            String customs = education.getConfigName();
            if (!TextUtils.isEmpty(customs)) {
                slogan = new String[] {customs};
            }
            if (slogan != null && slogan.length != 0) {
                headerTextSwitcher.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
                // Shows the first slogan at once. rollBanner's loop sends before it sleeps, so
                // with several slogans the second one follows straight after.
                bannerHandler.sendEmptyMessage(0);
                if (slogan.length > 1) {
                    rollBanner();
                }
            }

            // Needs education to exist already, since it writes the redirect channel and home flag
            // into it.
            judgeRedirectPage(savedInstanceState);

            exitButton = (ImageButton) findViewById(R.id.header_exit);
            // The exit button is made visible only on the device model "eeepc"; elsewhere the
            // layout's own visibility stands.
            if (Build.MODEL.equals("eeepc")) {
                exitButton.setVisibility(View.VISIBLE);
            }
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.finish();
                }
            });

            menuRadioGroup = (RadioGroup) findViewById(R.id.menu);
            menuRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                    // Each menu radio id maps to one Education channel; any other id is ignored.
                    switch (checkedId) {
                        case R.id.menuMessage://消息
                            education.openChannel(Education.CHANNEL_MESSAGE);
                            break;
                        case R.id.menuContact://联系人
                            education.openChannel(Education.CHANNEL_CONTACT);
                            break;
                        case R.id.menuFunction://功能
                            education.openChannel(Education.CHANNEL_FUNCTION);
                            break;
                        case R.id.menuSetting://设置
                            education.openChannel(Education.CHANNEL_SETTING);
                            break;
                        default:
                            // do nothing
                    }
                }
            });
            menuLayout = (LinearLayout) findViewById(R.id.layout_menu);
            education.setupMenu(menuRadioGroup, menuLayout);
            // Each badge key is paired with a menu button and its normal and badged drawables.
            education.registerBadge("msg", R.id.menuMessage, R.drawable.menu_btn_message, R.drawable.menu_btn_message_badge);
            education.registerBadge("contact", R.id.menuContact, R.drawable.menu_btn_contact, R.drawable.menu_btn_contact_badge);
            education.registerBadge("setting", R.id.menuSetting, R.drawable.menu_btn_setting, R.drawable.menu_btn_setting_badge);
            education.registerBadge("func", R.id.menuFunction, R.drawable.menu_btn_function, R.drawable.menu_btn_function_badge);

            webView = (WebView) findViewById(R.id.webview);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any SSL error cancels the load rather than proceeding.
                    handler.cancel();
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The base class receives the URL after education.decorateURL has run on it.
                    super.onPageStarted(view, education.decorateURL(url), favicon);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    magicActivity.loading();
                    super.onPageFinished(view, url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation is passed to education.downloadAPK, and returning true
                    // stops the WebView from loading the URL itself.
                    education.downloadAPK(view, url);
                    return true;
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.d(Config.APP_LOG_TAG, "error code :" + errorCode);
                    // Any load error replaces the page with the bundled asset error page.
                    view.loadUrl("file:///android_asset/error/404.html");
                }
            });
            education.setupWebView(webView);
            education.disableLongClick();
            // Intent Web Request Receiver
            if (webViewReceiver == null) {
                webViewReceiver = new WebViewReceiver(webView);
                IntentFilter intentFilter = new IntentFilter();
                // The action name is prefixed with the package name, so it matches only this app's
                // own broadcasts.
                intentFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
                // API 33 and above take an explicit export flag. Not exported means only this
                // app's broadcasts reach the receiver; below 33 the signature permission does.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(
                            webViewReceiver,
                            intentFilter,
                            Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    registerReceiver(
                            webViewReceiver,
                            intentFilter,
                            Manifest.permission.RECEIVER,
                            null
                    );
                }
            }
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are configured before startUp, which begins loading content.
            education.setupCookie(cookieManager);
            education.startUp(null);

            // 启动轮循
            education.lanuchPolling();

            // 刷新
            if (magicContext.isNetworkAvailable()) {
                // On Wi-Fi or Ethernet, info refreshes whenever the clock is past the stored
                // LASTUPDATEINFO. On other links it refreshes only after 28800000 ms: a last
                // update at 0 and a current time of 32400000 (9 h) gives a refresh, while 7 h does
                // not.
                long curTime = System.currentTimeMillis();
                long lastUpdate = magicContext.appStorageGetLong("LASTUPDATEINFO", 0);
                boolean needRecall = false;
                if (magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI | MagicContext.CONNECT_ETHERNET)) {
                    if (curTime - lastUpdate > 0) {
                        needRecall = true;
                        Log.d(Config.APP_LOG_TAG, "[MainActivity:onCreate]WIFI mode & timeout, update info");
                    }
                } else {
                    // Longer than 8 hours
                    if (curTime - lastUpdate > 28800000L) {
                        needRecall = true;
                        Log.d(Config.APP_LOG_TAG, "[MainActivity:onCreate]APN mode & timeout, update info");
                    }
                }
                if (needRecall) {
                    // The timestamp is stored before refresh runs, so the next launch measures
                    // from this attempt.
                    magicContext.appStorageSetLong("LASTUPDATEINFO", curTime);
                    education.refresh();
                }
            }
            // 检测是否有通知要消息
            String notice = education.getNotice();
            // A pending notice is shown once as a toast and then cleared, so it does not reappear
            // on the next create.
            if (!TextUtils.isEmpty(notice)) {
                magicActivity.toast(notice, true);
                education.clearNotice();
            }

            final Handler hd = new Handler();
            // The appCreat event is emitted 2000 ms after creation.
            hd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Helper.emitAppEvent(getApplicationContext(), "appCreat");
                }
            }, 2000);
        }
    }

    /**
     * On a fresh start, "group" messages open the message channel, and "notice" messages open the
     * function channel without home, except when msgCId is "grow.reward"; anything else opens the
     * function channel with home. For example, notice plus grow.reward gives the function channel
     * with home shown. On restore, the saved values are used, defaulting to home on the function
     * channel.
     */
    public void judgeRedirectPage(Bundle in) {
        // Check If Should Redirection.
        int channel;
        boolean toShowHome;
        if (in == null) {
            // Always set on a fresh start, even with no message, in which case the string is just
            // ":".
            education.setRedirection(msgType + ":" + msgCId);
            if (!TextUtils.isEmpty(msgType)) {
                if (msgType.equals("group")) {
                    channel = Education.CHANNEL_MESSAGE;
                    toShowHome = false;
                } else if (msgType.equals("notice") && !msgCId.equals("grow.reward")) {
                    channel = Education.CHANNEL_FUNCTION;
                    toShowHome = false;
                } else {
                    channel = Education.CHANNEL_FUNCTION;
                    toShowHome = true;
                }
            } else {
                channel = Education.CHANNEL_FUNCTION;
                toShowHome = true;
            }
        } else {
            // 回复或者旋转屏幕等
            toShowHome = in.getBoolean(BUNDLE_SAVED_SHOWINGHOME, true);
            channel = in.getInt(BUNDLE_SAVED_CUR_CHANNEL, Education.CHANNEL_FUNCTION);
        }
        Log.v(Config.APP_LOG_TAG, "[MainActivity:judgeRedirectPage]toShowHome="
                + (toShowHome ? "yes" : "no")
                + " channel="
                + channel);
        education.setToShowWelcome(toShowHome);
        education.setRedirectChannel(channel);
    }

    /**
     * Sends a tick every 6 seconds from a background thread. The loop ends when sleep throws, as
     * onDestroy interrupts the thread.
     */
    public void rollBanner() {
        // The loop ends only when sleep throws. Any exception counts, not just the interrupt sent
        // by onDestroy.
        if (slogan.length > 0) {
            (bannerThread = new Thread() {
                public void run() {
                    while (true) {
                        bannerHandler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(Config.RULE_BANNER_ROLL_INTERVAL);
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Each field is copied only if its key exists. For AUTH_STATUS_KEY only the key's presence
     * matters; its value is never read.
     */
    private void getBundle() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("B_N_MID")) {
                msgId = bundle.getString("B_N_MID", "");
            }
            if (bundle.containsKey("B_N_TYPE")) {
                msgType = bundle.getString("B_N_TYPE", "");
            }
            if (bundle.containsKey("B_N_MSGID")) {
                msgCId = bundle.getString("B_N_MSGID", "");
            }
            if (bundle.containsKey("B_N_MSG")) {
                msgRaw = bundle.getString("B_N_MSG", "");
            }
            if (bundle.containsKey("AUTH_STATUS_KEY")) {
                comeFromWelcome = true;
            }
        }
    }

    @Override
    public View makeView() {
        // Called by the TextSwitcher for each of its two views, giving centred 16sp white text.
        TextView t = new TextView(this);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(16f);
        t.setTextColor(Color.WHITE);
        return t;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        // Reports the current title, page and URL to the page's script side each time the screen
        // becomes visible.
        Helper.emitAppEvent(
            getApplicationContext(),
            "appStart",
            education.getTitle(),
            education.getCurrentPage(),
            webView.getUrl()
        );
        super.onStart();
    }

    @Override
    public void onResume() {
        Helper.emitAppEvent(
            getApplicationContext(),
            "appResume",
            education.getTitle(),
            education.getCurrentPage(),
            webView.getUrl()
        );
        // Forwards resume to Education so it can react when the screen returns.
        if (education != null) {
            education.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (webViewReceiver != null) {
            try {
                // The exception is swallowed because unregistering a receiver that is not
                // registered throws IllegalArgumentException.
                unregisterReceiver(webViewReceiver);
            } catch (Exception ignored) {
            }
        }
        if (education != null) {
            education.cleanUp();
        }
        if (bannerThread != null) {
            // Interrupting wakes the banner thread from sleep, which ends its loop.
            bannerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (education != null) {
            education.onNewIntent(intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (education != null) {
            education.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A second back press within the window clicks the exit button, which finishes the
        // activity, and then does the normal back handling.
        if (doubleBackToExitPressedOnce) {
            if (exitButton != null) {
                exitButton.performClick();
            }
            super.onBackPressed();
        }
        else {
            // The first press arms the flag and shows a toast; the flag is cleared after 2000 ms,
            // so a slower second press starts over.
            doubleBackToExitPressedOnce = true;
            if (magicActivity != null) {
                magicActivity.toast(getString(R.string.msg_pressAgainToExit));
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * True only during the window after a first back press.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (education != null) {
            // Saves the home flag and channel so that judgeRedirectPage restores the same view
            // after rotation or process recreation.
            outState.putBoolean(BUNDLE_SAVED_SHOWINGHOME, education.isShowingHome());
            outState.putInt(BUNDLE_SAVED_CUR_CHANNEL, education.getRedirectChannel());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
