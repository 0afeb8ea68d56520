/*
 * Broadcast receiver that drives one WebView, and optionally a swipe-to-refresh layout, from keys
 * in the intent extras. onReceive tests each recognised key on its own, so one broadcast can both
 * redirect the page and change refresh state. A redirect key loads the given URL, and three event
 * keys stop the refresh spinner, disable the gesture or enable it. The pausing flag is only stored
 * and read back; onReceive never consults it.
 */
package com.evmelin.android.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.WebView;

public class WebViewReceiver extends BroadcastReceiver {
    private boolean isPausing = false;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * Without a swipe layout, the three refresh keys are logged and otherwise have no effect.
     */
    public WebViewReceiver(WebView webView) {
        super();
        this.webView = webView;
    }

    public WebViewReceiver(WebView webView, SwipeRefreshLayout swipeRefresh) {
        super();
        this.webView = webView;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // redirect
        Bundle extras = intent.getExtras();
        if (extras.containsKey("BUNDLE_WEBVIEW_REDIRECT")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] " + extras.getString("BUNDLE_WEBVIEW_REDIRECT"));
            webView.loadUrl(extras.getString("BUNDLE_WEBVIEW_REDIRECT"));
        }
        // refresh ends
        if (extras.containsKey("WIN_API_EVENT_REFRESHED")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] STOP REFRESH");
            // Only a spinning layout is stopped, so a refreshed event with no refresh in progress
            // changes nothing.
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
        // refresh disable
        if (extras.containsKey("WIN_API_EVENT_REFRESH_DISABLE")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] DISABLE REFRESH");
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }
        }
        // refresh enable
        if (extras.containsKey("WIN_API_EVENT_REFRESH_ENABLE")) {
            Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:onReceive] ENABLE REFRESH");
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
            }
        }
    }

    public boolean isPausing() {
        return isPausing;
    }

    public void setPausing(boolean isPausing) {
        Log.d(Config.APP_LOG_TAG, "[WebViewReceiver:setPausing] " + isPausing);
        this.isPausing = isPausing;
    }
}
