/*
 * Secondary web screen whose bottom menu bar is built from a JSON menu config that Education
 * supplies. onCreate wires a WebView, a pull-to-refresh layout and the same app-scoped broadcast
 * receiver as the main screen, then calls education.startUp and setupMenu with the window config
 * string. Menu taps and pull-to-refresh do not reload anything directly; they reach the page's
 * script as invokeAction events through Helper.emitAppEvent. onDestroy unregisters the receiver
 * and calls education.cleanUp.
 */
package com.evmelin.android.edu;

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
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.android.edu.widget.MenuPopUp;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends Activity {
    private Education education;
    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private MenuPopUp popupMenu;
    private ImageButton exitButton;
    private LinearLayout menuLayout;
    private SwipeRefreshLayout swipeLayout;
    private TextView msgTextView;
    private WebView webView;
    private WebViewReceiver webViewReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        ActivityBase.setImmersiveMode(this, "");

        education = new Education(MenuActivity.this);
        magicActivity = new MagicActivity(MenuActivity.this);
        magicContext = new MagicContext(MenuActivity.this);
        magicContext.appStorage("EDU");
        msgTextView = (TextView) findViewById(R.id.appMessage);

        menuLayout = (LinearLayout) findViewById(R.id.layout_menu);
        exitButton = (ImageButton) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActivity.this.finish();
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // If the page cannot be loaded,
            // Should load a predefined html to notice user.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(Config.APP_LOG_TAG, "WebView ErrorCode = " + errorCode);
                // Replaces a failed page with the bundled 404 page.
                view.loadUrl("file:///android_asset/404.html");
            }
        });
        education.setupWebView(webView);
        education.disableLongClick();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When customiseRefresh is set, refreshing is left to the page's script, which is
                // sent the current redirection and window parameters. Otherwise the spinner is
                // stopped at once and a skip message is toasted.
                if (education.customiseRefresh) {
                    magicActivity.toast(getString(R.string.msg_refreshing), true);
                    // Send signal to js for action.
                    Helper.emitAppEvent(
                            getApplicationContext(),
                            "invokeAction",
                            "page_refresh",
                            education.getRedirection(),
                            education.getWinParam(),
                            education.getWinOption(),
                            education.getWinConfig()
                    );
                }
                else {
                    swipeLayout.setRefreshing(false);
                    magicActivity.toast(getString(R.string.msg_refresh_skip), false);
                }
            }
        });
        swipeLayout.setProgressBackgroundColor(R.drawable.character);

        // Intent Web Request Receiver
        if (webViewReceiver == null) {
            Log.d(Config.APP_LOG_TAG, "MenuActivity registered web receiver");
            // Unlike the main screen's receiver, this one also receives the swipe layout.
            webViewReceiver = new WebViewReceiver(webView, swipeLayout);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
            // API 33 and above take an explicit export flag; below that, the signature permission
            // limits which senders reach the receiver.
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
        education.setupCookie(cookieManager);
        education.startUp(null);

        education.getWinOption();
        // Builds the bottom menu from the window config that Education holds.
        setupMenu(education.getWinConfig());
    }

    private void hideMenu() {
        // The menu is collapsed by setting its height to 0, rather than by changing its
        // visibility.
        ViewGroup.LayoutParams params = menuLayout.getLayoutParams();
        params.height = 0;
        menuLayout.setLayoutParams(params);
    }

    /**
     * Expects a JSON array of objects with "title", an optional "child" array and an optional
     * "action". An empty string, an empty array or a single item without "child" leaves the bar
     * hidden. For example, a single item with only "title" and "action" hides the bar, while one
     * with a non-empty "child" array shows a single entry with an up arrow.
     */
    private void setupMenu(String menu) {
        if (TextUtils.isEmpty(menu)) {
            hideMenu();
        }
        else {
            try {
                JSONArray menuObjects = new JSONArray(menu);
                if (menuObjects.length() > 0) {
                    // Clears whatever the layout already holds before the items are added.
                    menuLayout.removeAllViews();
                    for (int i = 0; i < menuObjects.length(); i++) {
                        final JSONObject item = menuObjects.getJSONObject(i);
                        // Checked on the first pass, before any view is added, so the bar is
                        // hidden with nothing drawn.
                        if (menuObjects.length() == 1 && !item.has("child")) {
                            // A single item without children needs no menu bar.
                            hideMenu();
                            return;
                        }
                        // Draw Menu Item By This Layout.
                        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.menu_item, null);
                        // A weight of 1 on every item splits the bar into equal widths.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT,
                                1
                        );
                        linearLayout.setLayoutParams(layoutParams);
                        TextView menuItemName = (TextView) linearLayout.findViewById(R.id.menu_item_name);
                        // A missing "title" throws JSONException, which stops the loop; items
                        // added before it stay in the bar.
                        menuItemName.setText(item.getString("title"));
                        if (    item.has("child") &&
                                item.getJSONArray("child").length() > 0) {
                            // Has child, draw a arrow.
                            menuItemName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_black, 0);
                        } else {
                            menuItemName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                        // Each listener keeps its own item. A non-empty "child" array opens a
                        // popup offset by the item width plus 10, an "action" alone is sent to the
                        // script as ans_menu, and an item with neither does nothing.
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if(item.has("child") &&
                                            item.getJSONArray("child").length() > 0) {
                                        // Pop-out Menu
                                        popupMenu = new MenuPopUp(
                                                getApplicationContext(),
                                                item.getJSONArray("child"),
                                                v.getWidth() + 10,
                                                0
                                        );
                                        popupMenu.showAtLocation(v);
                                    } else if (item.has("action")) {
                                        // Send signal to js for action.
                                        Helper.emitAppEvent(
                                                getApplicationContext(),
                                                "invokeAction",
                                                "ans_menu",
                                                item.getString("action")
                                        );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        menuLayout.addView(linearLayout);
                    }
                } else {
                    hideMenu();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(webViewReceiver != null){
            try {
                // The exception is swallowed because unregistering a receiver that is not
                // registered throws IllegalArgumentException.
                unregisterReceiver(webViewReceiver);
            } catch (Exception ignored) {
            }
        }
        if(education != null){
            education.cleanUp();
        }
        super.onDestroy();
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
        super.onBackPressed();
        // After the default back handling, the exit button's listener also calls finish on this
        // activity.
        exitButton.performClick();
    }
}
