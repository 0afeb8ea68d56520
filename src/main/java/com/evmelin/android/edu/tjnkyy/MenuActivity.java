/*
 * Shows a web page in a WebView beneath a row of native menu items built from a JSON window
 * configuration supplied by Education. onCreate wires the WebView client, a pull-to-refresh layout
 * and a package-scoped broadcast receiver, then starts Education and reads its window config to
 * fill the menu. Menu taps and refresh gestures load nothing themselves; they emit "invokeAction"
 * app events through Helper, carrying an action name plus Education's redirection and window
 * values. The receiver and Education live for the activity's lifetime and are released in
 * onDestroy.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.android.edu.tjnkyy.widget.MenuPopUp;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  Menu activity of EDU
 */
public class MenuActivity extends Activity {
    /**
     * Created per activity instance in onCreate; its startUp must run before getWinConfig is read
     * for the menu.
     */
    private Education education;
    private WebView webView;
    private WebViewReceiver webViewReceiver;

    private Button exitButton;
    private LinearLayout menuLayout;

    // UI resource
    private TextView msgTextView;
    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Replaced on each tap of an item that has children, so only the latest popup is referenced
     * here.
     */
    private MenuPopUp popupMenu;

    // OnCreate
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so this call precedes the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        education = new Education(this);

        // set context
        magicActivity = new MagicActivity(this);
        magicContext  = new MagicContext(this);
        magicContext.appStorage("EDU");

        msgTextView = (TextView) findViewById(R.id.appMessage);
        menuLayout = (LinearLayout) findViewById(R.id.layout_menu);

        // exit button
        exitButton = (Button) findViewById(R.id.header_exit);

        // Exit button click handler
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do back behavior, equivalent to back button
                finish();
            }
        });

        // Inner FRAME (iframe)
        webView = (WebView) findViewById(R.id.webview); // WebView which contains iframe

        // Set overrides of WebView
        webView.setWebViewClient(new WebViewClient() {
            // Cancelling makes the WebView abort any page whose certificate fails validation
            // instead of loading it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Reject pages with SSL certificate errors
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Only errorCode 404 swaps in the bundled asset page; every other code is logged and
            // left to the WebView's default handling.
            public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
                Log.d(Config.APP_LOG_TAG, "WebView ErrorCode = " + errorCode);
                if(errorCode == 404)
                    view.loadUrl("file:///android_asset/404.html");
            }
        });
        education.setupWebView(webView);
        education.disableLongClick();

        // Setup swipe bar for refreshing
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // With customised refresh, the spinner is not stopped here; the receiver created below is
        // given swipeLayout along with the WebView.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh should invoke page_refresh action
                if (education.customiseRefresh) {
                    // If refresh module installed
                    magicActivity.toast(getString(R.string.msg_refreshing), true);
                    Helper.emitAppEvent(getApplicationContext(), "invokeAction", "page_refresh",
                            education.getRedirection(), education.getWinParam(), education.getWinOption(),
                            education.getWinConfig());
                } else {
                    // Without customised refresh, the spinner started by the pull gesture is
                    // stopped at once and the user is told the refresh was skipped.
                    swipeLayout.setRefreshing(false);
                    magicActivity.toast(getString(R.string.msg_refresh_skip), false);
                }
            }
        });
        swipeLayout.setProgressBackgroundColor(R.drawable.character);  //設置背景色

        // WebView handler (handl internal intent)
        if (webViewReceiver == null) {
            // Same action string as MainActivity's receiver (package name plus
            // "_APP_RECEIVER_WEBVIEW"), so a matching broadcast reaches whichever of these
            // activities has registered.
            Log.d(Config.APP_LOG_TAG, "MenuActivity registered web receiver");
            webViewReceiver = new WebViewReceiver(webView, swipeLayout);
            IntentFilter webViewFilter = new IntentFilter();
            webViewFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
            // On API 33 and above the receiver is registered as not exported; below that, senders
            // must hold the app's own ".permission.RECEIVER" permission.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(webViewReceiver, webViewFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(webViewReceiver, webViewFilter, getPackageName() + ".permission.RECEIVER", null);
            }
        }

        // Set Cookie
        CookieManager cookieManager = CookieManager.getInstance();
        education.setupCookie(cookieManager);

        // Must run before getWinConfig below, which supplies the menu definition.
        education.startUp(null);

        education.getWinOption();
        String win_menu_config = education.getWinConfig();

        // setup menu items
        setupMenu(win_menu_config);
    }

    /**
     * Expects a JSON array of objects, each with a "title" and optionally a "child" array or an
     * "action" string; e.g. [{"title":"A","action":"x"},{"title":"B","child":[...]}] yields two
     * equal-width items, A emitting action "x" and B opening a popup.
     */
    private void setupMenu(String win_menu_config) {
        if (!TextUtils.isEmpty(win_menu_config)) {
            try {
                JSONArray json = new JSONArray(win_menu_config);
                // An empty array "[]" keeps whatever views the layout already holds, since
                // removeAllViews runs only when there is at least one item.
                if (json != null && json.length() > 0) {
                    menuLayout.removeAllViews();
                    for (int i=0; json != null && i<json.length(); i++) {
                        final JSONObject item = json.getJSONObject(i);

                        // Create LinearLayout
                        LinearLayout itemLayout = (LinearLayout)((LayoutInflater)
                                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.menu_item, null);
                        // Each item gets weight 1.0, so all items share the row width equally.
                        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                        itemLayout.setLayoutParams(localLayoutParams);

                        final TextView menuItemName = (TextView) itemLayout.findViewById(R.id.menu_item_name);
                        // getString throws JSONException when "title" is absent; the catch below
                        // then stops the loop, keeping items already added.
                        menuItemName.setText(item.getString("title"));

                        if (item.has("child") && item.getJSONArray("child").length() > 0) {
                            // The arrow goes in the right-hand slot (left, top, right, bottom) to
                            // mark items that open a submenu.
                            menuItemName.setCompoundDrawablesWithIntrinsicBounds(
                                    0, 0, R.drawable.ic_arrow_up_black, 0);
                        } else {
                            // Force clear previous top and right drawables
                            menuItemName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Children take precedence over "action": an item with a
                                    // non-empty "child" array never emits its action, and an item
                                    // with neither does nothing.
                                    if (item.has("child") && item.getJSONArray("child").length() > 0) {
                                        // The popup is sized from the tapped view's width plus 10
                                        // and anchored on that view.
                                        popupMenu = new MenuPopUp(getApplicationContext(),
                                                item.getJSONArray("child"), v.getWidth()+10, 0);
                                        popupMenu.showAtLocation(v);
                                    } else if (item.has("action")) {
                                        Helper.emitAppEvent(getApplicationContext(), "invokeAction", "ans_menu",
                                                item.getString("action"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        menuLayout.addView(itemLayout);
                    }
                }

            } catch (JSONException ex) {
                // Invalid JSON or a non-object element ends menu building without crashing the
                // activity.
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Activity life cycle **/
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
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
        if (webViewReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not currently registered, so the
                // failure is swallowed to let cleanup continue.
                unregisterReceiver(webViewReceiver);
            } catch (Exception e) {}
        }
        // Releases Education's resources before the activity is destroyed.
        if (education != null) education.cleanUp();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Education is null only if onCreate did not reach its construction; otherwise results are
        // forwarded so it can handle requests it started.
        if (education != null)
            education.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-------  Android default behavior override ------//
    @Override
    public void onBackPressed()
    {
        // Default back behavior
        super.onBackPressed();

        // Force click exit button
        exitButton.performClick();
    }
}
