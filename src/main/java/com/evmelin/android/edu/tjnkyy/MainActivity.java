package com.evmelin.android.edu.tjnkyy;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evmelin.android.edu.tjnkyy.push.Push;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

/**
 *
 *  Main activity
 */
public class MainActivity extends Activity implements ViewSwitcher.ViewFactory
{
    private Education education;
    private WebView webView;
    private WebViewReceiver webViewReceiver;

    private Button exitButton;
    private TextSwitcher  headerTextSwitcher;
    private String []slogan;
    private Handler bannerHandler;
    private Thread bannerThread;
    private int sloganPos = 0;

    private RadioGroup menuRadioGroup;
    private LinearLayout menuLayout;

    // UI resource
    private TextView msgTextView;
    private TextView headerText;

    // system utils
    private MagicActivity magicActivity;
    private MagicContext magicContext;

    // Saved bundle key strings
    private final String BUNDLE_SAVED_SHOWINGHOME = "BUNDLE_SAVED_SHOWINGHOME";
    private final String BUNDLE_SAVED_CUR_CHANNEL = "BUNDLE_SAVED_CUR_CHANNEL";

    // Flag for indicating whether come from Welcome page
    private boolean comeFromWelcome = false;

    // Flags for parsing input bundle of notification
    private String msgId = "";   // MID
    private String msgType = ""; // Message Type, group, message
    private String msgCId = "";  // Content Id
    private String msgRaw = "";  // Raw Message

    /** activity life cycle **/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The no-title window feature must be requested before super.onCreate and before any
        // content view is set, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setImmersiveMode();

        getBundle();
        // Without the welcome marker this activity only forwards to the welcome page and finishes,
        // so none of the fields below are set up in that case.
        if (!comeFromWelcome) {
            // If app come from welcome page, no need to check login status
            // Start welcome page
            Intent welcome = new Intent(this, WelcomeActivity.class);
            Bundle bundle = new Bundle();
            // Notification extras are forwarded only when a message id is present; a plain launch
            // reaches the welcome page with an empty bundle.
            if (!TextUtils.isEmpty(msgId)) {
                // If it comes from notification, pass notification bundle to
                // welcome page
                bundle.putString("B_N_MID", msgId);
                bundle.putString("B_N_MSG", msgRaw);
                // Message Type string and Content Id
                bundle.putString("B_N_TYPE", msgType);
                bundle.putString("B_N_MSGID", msgCId);
                welcome.putExtras(bundle);
            }
            // CLEAR_TOP removes any instances above an existing welcome page in the task so the
            // flow restarts from it.
            welcome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(welcome);
            finish(); // Finish current activity
        }
        else {
            // else, no need to go through welcome page
            setContentView(R.layout.main);

            Push.init(getApplicationContext());
            // clear push badge number
            Push.clear(getApplicationContext());

            education = new Education(this);

            magicActivity = new MagicActivity(this);
            magicContext  = new MagicContext(getApplicationContext());
            magicContext.appStorage("EDU");

            msgTextView = (TextView) findViewById(R.id.appMessage);
            headerText = (TextView)findViewById(R.id.headerText);

            // slogan banner
            headerTextSwitcher = (TextSwitcher) findViewById(R.id.headerSwitcher);
            headerTextSwitcher.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            // The slide-in runs for 3.2 s and the slide-out for 1.2 s, both shorter than the 6 s
            // gap between slogans in rollBanner.
            in.setDuration(3200);
            out.setDuration(1200);
            headerTextSwitcher.setInAnimation(in);
            headerTextSwitcher.setOutAnimation(out);

            // Runs on the main thread, so the switcher is touched only from the UI thread even
            // though rollBanner posts from a worker thread.
            bannerHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Wraps the index back to the first slogan; with three slogans the order is 0,
                    // 1, 2, 0, and so on.
                    if(sloganPos==slogan.length){
                        sloganPos=0;
                    }
                    headerTextSwitcher.setText(slogan[sloganPos]);
                    sloganPos++;
                }
            };
            // The slogan array must be loaded before the first message is sent below, because
            // handleMessage reads slogan.length.
            slogan = getResources().getStringArray(R.array.app_slogn);

            // Give pilot config priority over others
            String pilotConfig = education.getConfigName();
            // A non-empty pilot config name replaces the whole slogan list with one entry, which
            // also stops the banner from rolling.
            if (!TextUtils.isEmpty(pilotConfig)) {
                slogan = new String[]{pilotConfig};
            }

            if (slogan != null && slogan.length != 0) {
                headerTextSwitcher.setVisibility(View.VISIBLE);
                headerText.setVisibility(View.GONE);
                // Shows the first slogan at once instead of waiting for the first tick of the
                // rolling thread.
                bannerHandler.sendEmptyMessage(0);
                // Only more than one slogan starts the rolling thread; a single slogan stays
                // fixed.
                if (slogan.length > 1) rollBanner();
            }

            // Must run after education is created, because it writes the redirection and channel
            // into it.
            judgeRedirectPage(savedInstanceState);

            // exit button
            exitButton = (Button) findViewById(R.id.header_exit);
            // Build.MODEL must match "eeepc" exactly; on every other model the exit button keeps
            // its layout visibility.
            if (Build.MODEL.equals("eeepc")) {
                // Only display on eeepc device
                exitButton.setVisibility(View.VISIBLE);
            }

            // Handler of exit button
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // menu radio group (bottom banner)
            menuRadioGroup = (RadioGroup)findViewById(R.id.menu);
            menuRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.menuMessage:
                            // "Message" menu
                            education.openChannel(Education.CHANNEL_MESSAGE);
                            break;
                        case R.id.menuContact:
                            // "Contact" menu
                            education.openChannel(Education.CHANNEL_CONTACT);
                            break;
                        case R.id.menuSetting:
                            // "Setting" menu
                            education.openChannel(Education.CHANNEL_SETTING);
                            break;
                        case R.id.menuFunction:
                            // "Function" menu
                            education.openChannel(Education.CHANNEL_FUNCTION);
                            break;
                    }
                }
            });

            menuLayout = (LinearLayout) findViewById(R.id.layout_menu);

            // Set up menu
            education.setupMenu(menuRadioGroup, menuLayout);

            // Add badge for menu menuRadioGroup
            education.registerBadge("msg", R.id.menuMessage, R.drawable.menu_btn_message, R.drawable.menu_btn_message_badge);
            education.registerBadge("contact", R.id.menuContact, R.drawable.menu_btn_contact, R.drawable.menu_btn_contact_badge);
            education.registerBadge("setting", R.id.menuSetting, R.drawable.menu_btn_setting, R.drawable.menu_btn_setting_badge);
            education.registerBadge("func", R.id.menuFunction, R.drawable.menu_btn_function, R.drawable.menu_btn_function_badge);

            // Inner FRAME (iframe)
            webView = (WebView) findViewById(R.id.webview); // WebView which contains iframe

            // Set overrides of WebView
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // Reject pages with SSL certificate errors
                    handler.cancel();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Only the URL handed to the superclass is decorated; the page that is loading
                    // is not changed by this call.
                    super.onPageStarted(view, education.decorateURL(url), favicon);
                }

                public void onPageFinished(WebView view, String url)
                {
                    magicActivity.loading(); // Force update page
                    super.onPageFinished(view, url);
                }

                // Returning true means the WebView never navigates by itself; every link is passed
                // to education.downloadAPK.
                public boolean shouldOverrideUrlLoading(WebView  view, String url)
                {
                    // Try to download package for APK request
                    education.downloadAPK(view, url);
                    return true;
                }
            });
            education.setupWebView(webView);
            education.disableLongClick();

            // WebView handler (handl internal intent)
            // Handle intent sent from JavaScriptInterface (from Java to Javascript)
            if (webViewReceiver == null) {
                webViewReceiver = new WebViewReceiver(webView);
                IntentFilter webViewFilter = new IntentFilter();
                webViewFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
                // Not exported (API 33 and above) or guarded by the app's signature permission, so
                // only this app's broadcasts reach this WebView.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(webViewReceiver, webViewFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(webViewReceiver, webViewFilter, getPackageName() + ".permission.RECEIVER", null);
                }
            }

            // Set Cookie
            CookieManager cookieManager = CookieManager.getInstance();
            education.setupCookie(cookieManager);

            // Start up education module
            education.startUp(null);

            // Initialize server-based notification
            education.lanuchPolling();

            // Check last update time stamp (info, msg data...)
            // If there's timeout (now > lastTimestamp + (3600 * 1000 * hrs)) do refresh
            if (magicContext.isNetworkAvailable()) {
                boolean toUpdate = false;
                long timestamp = System.currentTimeMillis();
                long lastTimestamp = magicContext.appStorageGetLong("LASTUPDATEINFO", 0);
                // On wifi or ethernet any time after the last stamp counts as a timeout, so in
                // practice every launch refreshes.
                if (magicContext.isNetworkAvailable(MagicContext.CONNECT_WIFI | MagicContext.CONNECT_ETHERNET)) {
                    // On wifi or ethernet network, do update when timeout
                    if (timestamp - lastTimestamp > 0) {
                        Log.d(Config.APP_LOG_TAG,  "[MainActivity:onCreate]WIFI mode & timeout, update info");
                        toUpdate = true;
                    }
                } else {
                    // On APN network, do update after 8hrs
                    if (timestamp - lastTimestamp > 28800000L) {
                        Log.d(Config.APP_LOG_TAG, "[MainActivity:onCreate]APN mode & timeout, update info");
                        toUpdate = true;
                    }
                }

                if (toUpdate) {
                    // Update data in background & Reset lastTimestamp...
                    magicContext.appStorageSetLong("LASTUPDATEINFO", timestamp);
                    education.refresh();
                }
            }

            // Retrieve notice in bundle (from welcome page)
            String notice = education.getNotice();
            if (!TextUtils.isEmpty(notice)) {
                magicActivity.toast(notice, true);
                // The notice is cleared after it is shown so that it appears only once.
                education.clearNotice();
            }

            // App Start event, delay 2s
            new Handler().postDelayed(new Runnable() 
			{
                public void run() 
				{
                    Helper.emitAppEvent(MainActivity.this.getApplicationContext(), "appCreat");
                }
            }, 2000);	
        }
    }

    // This method set behavior when starting MainActivity.
    // 1. No bundle saved - come from notification, redirect by notification type
    // 2. Having bundle saved - redirect by user specified channel
    public void judgeRedirectPage(Bundle savedResult){
        boolean toShowHome = true;  // whether showing home.html (true case, redirect by channel)
        int channel = Education.CHANNEL_FUNCTION; // user specified redirect channel

        if (savedResult == null) {
            // Set original redirection for Education class
            education.setRedirection(msgType + ":" + msgCId);

            // Decide whether go home
            if (!TextUtils.isEmpty(msgType)) {
                if (msgType.equals("group")) {
                    // Go messages channel
                    toShowHome = false;
                    channel = Education.CHANNEL_MESSAGE;
                } else if (msgType.equals("notice") &&
                        !msgCId.equals("grow.reward")) {
                    // Notice case, not go home for all settings except "grow.reward"
                    // grow.reward will always go home
                    toShowHome = false;
                }
            }

        } else {
            // From bundle, if this launch comes from resume(kill)
            toShowHome = savedResult.getBoolean(BUNDLE_SAVED_SHOWINGHOME, toShowHome);
            channel = savedResult.getInt(BUNDLE_SAVED_CUR_CHANNEL, channel);
        }

        Log.v(Config.APP_LOG_TAG, "[MainActivity:judgeRedirectPage]toShowHome=" + (toShowHome ? "yes" : "no")
            + " channel=" + channel);

        // Set toShowWelcome & redirectChannel in Education class
        education.setToShowWelcome(toShowHome);
        education.setRedirectChannel(channel);
    }

    // Rolling slogan banner method
    public void rollBanner(){
        if (slogan.length>0) {
            bannerThread = new Thread(){
                @Override
                public void run() {
                    for (;;){
                        bannerHandler.sendEmptyMessage(0);
                        try {
                            Thread.sleep(6000);
                        }catch (Exception e){
                            break;
                        }
                    }
                }
            };
            bannerThread.start();
        }
    }

    ///////////////////
    // Get bundle Map set from notification (through welcome page)
    ///////////////////
    private void getBundle() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Assign bundle in class-scope fields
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
            // AUTH_STATUS_KEY is the only key that marks a launch from the welcome page; its value
            // is never read.
            if (bundle.containsKey("AUTH_STATUS_KEY")) {
                // Indicating launched from welcome page
                comeFromWelcome = true;
            }
        }
        return;
    }

    /**
     *
     *  ViewFactory implementation
     */
    @Override
    public View makeView()
    {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(20);
        textView.setTextColor(Color.WHITE);
        return textView;
    }

    /** Activity life cycle **/
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        // education and webView are set only on the welcome path; after the forward-and-finish
        // path both are still null here.
        Helper.emitAppEvent(getApplicationContext(), "appStart", education.getTitle(), education.getCurrentPage(),
                webView.getUrl());
        super.onStart();
    }

    @Override
    public void onResume()
    {
        Helper.emitAppEvent(getApplicationContext(), "appResume", education.getTitle(), education.getCurrentPage(),
                webView.getUrl());
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Unregistering can throw if the receiver is no longer registered; that exception is
        // ignored so teardown continues.
        if (webViewReceiver != null) {
            try {
                unregisterReceiver(webViewReceiver);
            } catch (Exception e) {}
        }
        if (education != null) education.cleanUp();
        if (bannerThread != null) bannerThread.interrupt();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (education != null)
            education.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-------  Android default behavior override ------//
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed()
    {
        // Force click exit button
        if (doubleBackToExitPressedOnce) {
            if (exitButton != null) exitButton.performClick();
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            // If magicActivity is null the flag is never reset, so the next back press always
            // exits.
            if (magicActivity != null) {
                magicActivity.toast(getString(R.string.msg_pressAgainToExit));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Nothing is saved when education is null, so judgeRedirectPage falls back to its
        // defaults.
        if (education != null) {
            outBundle.putBoolean(BUNDLE_SAVED_SHOWINGHOME, education.isShowingHome());
            outBundle.putInt(BUNDLE_SAVED_CUR_CHANNEL, education.getRedirectChannel());
        }
    }

    // Immersive mode hook, currently does nothing
    public void setImmersiveMode() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setImmersiveMode();
    }
}
