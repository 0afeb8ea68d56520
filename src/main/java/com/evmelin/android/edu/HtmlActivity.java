/*
 * Hosts a WebView run by an Education helper and passes lifecycle calls, new intents and activity
 * results on to it. While the screen is alive it listens for a broadcast action built from the
 * package name. Exit, by the button or by back, finishes with RESULT_BACK_FROM_HTML_ACTIVITY and
 * carries the helper's homepage and window parameter.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

/**
 * Secondary web page screen opened by openwin. On exit it returns its page and parameter to the
 * caller, which sends them to its page as "page_return".
 */
public class HtmlActivity extends Activity {
    private Education education;
    private ImageButton exitButton;
    private WebView webView;
    private WebViewReceiver webViewReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html);

        ActivityBase.setImmersiveMode(this, "");

        education = new Education(HtmlActivity.this);

        exitButton = (ImageButton) findViewById(R.id.header_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("BUNDLE_WEBVIEW_HOMEPAGE", education.homepage);
                data.putExtra("BUNDLE_WEBVIEW_PARAMETER", education.getWinParam());
                setResult(HelperBase.RESULT_BACK_FROM_HTML_ACTIVITY, data);
                HtmlActivity.this.finish();
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        // Any certificate error cancels the load instead of going on.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        education.setupWebView(webView);
        education.disableLongClick();

        // Intent Web Request Receiver
        webViewReceiver = new WebViewReceiver(webView);
        IntentFilter intentFilter = new IntentFilter();
        // Example: for the package p the action is "p_APP_RECEIVER_WEBVIEW", so only this app's
        // name space is matched.
        intentFilter.addAction(getApplicationContext().getPackageName() + "_APP_RECEIVER_WEBVIEW");
        // On API 33 and up the receiver is registered as not exported; below that, a sender must
        // hold the app's RECEIVER permission.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(webViewReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(webViewReceiver, intentFilter, Manifest.permission.RECEIVER, null);
        }

        education.setupCookie(CookieManager.getInstance());
        education.startUp(null);
    }

    @Override
    public void onResume() {
        education.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // swallowed so that cleanUp and super.onDestroy still run.
            unregisterReceiver(webViewReceiver);
        } catch (Exception ignored) {
        }
        education.cleanUp();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        education.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        education.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * super is not called: the click handler's finish() is what closes the screen.
     */
    @Override
    public void onBackPressed() {
        // Through the exit button, so the result is set before the activity closes.
        exitButton.performClick();
    }
}
