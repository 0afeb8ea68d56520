/*
 * Applies commands sent as broadcast intent extras to a WebView and, when one is supplied, a
 * SwipeRefreshLayout. A redirect extra loads a URL. The refresh events stop the spinner or turn
 * pull-to-refresh off or on.
 */
package com.evmelin.android.edu.tjnkyy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebView;

public class WebViewReceiver extends BroadcastReceiver {

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * With this constructor swipeRefresh stays null, so the three refresh keys are logged but
     * otherwise ignored.
     */
    public WebViewReceiver(WebView webView) {
        this.webView = webView;
    }
    public WebViewReceiver(WebView webView, SwipeRefreshLayout swipeRefresh) {
        this.webView = webView;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An intent sent with no extras carries no command.
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        // Each key is tested on its own, so one intent can carry several commands; they apply in
        // this order, with the redirect first.
        if (bundle.containsKey("BUNDLE_WEBVIEW_REDIRECT")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] " + bundle.getString("BUNDLE_WEBVIEW_REDIRECT"));
            webView.loadUrl(bundle.getString("BUNDLE_WEBVIEW_REDIRECT"));
        }

        if (bundle.containsKey("WIN_API_EVENT_REFRESHED")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] STOP REFRESH");
            // The spinner is turned off only while a refresh is running, so the event leaves an
            // idle layout untouched.
            if (swipeRefresh != null && swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        }

        if (bundle.containsKey("WIN_API_EVENT_REFRESH_DISABLE")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] DISABLE REFRESH");
            if (swipeRefresh != null)
                swipeRefresh.setEnabled(false);
        }
        // If both the disable and enable keys are present, enable runs last and wins, so refresh
        // ends up enabled.
        if (bundle.containsKey("WIN_API_EVENT_REFRESH_ENABLE")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] ENABLE REFRESH");
            if (swipeRefresh != null)
                swipeRefresh.setEnabled(true);
        }
    }
}
