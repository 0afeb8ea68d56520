/*
 * Runs a title-less activity whose content is driven by an MDK object. onCreate builds the MDK,
 * takes the ActivityWebView registered under "web", configures it and loads its home page.
 * Activity results, permission results and the resume, pause and destroy callbacks are handed to
 * the MDK before the superclass handles them. Key events other than back, home and menu are
 * offered to the web view first, and only unconsumed ones reach default dispatch.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.R;

public class HtmlActivity extends Activity {
    MDK mdk;

    private ActivityWebView activityWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        mdk = new MDK(this);
        // The cast needs the object registered under "web" to be an ActivityWebView, and the later
        // callbacks depend on mdk being set here.
        activityWebView = (ActivityWebView) mdk.get("web");
        activityWebView.configWebView();
        activityWebView.loadHomepage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mdk.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mdk.onRequestPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stays false for the excluded keys, so those always go to the default dispatch below.
        boolean handled = false;
        boolean valid = false;

        // home, back and menu keys are never passed to the web view
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
                valid = false;
                break;
            default:
                valid = true;
        }
        if (valid) {
            handled = activityWebView.dispatchKeyAction(event);
        }

        // An unconsumed back key takes the default path, which is what leads to onBackPressed.
        if (!handled)
            return super.dispatchKeyEvent(event);
        return handled;
    }

    @Override
    public void onBackPressed() {
        // The page handles back when it set a back tag (web.setBack); otherwise back() closes the
        // activity with its result.
        activityWebView.back();
    }

    @Override
    public void onResume() {
        mdk.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mdk.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mdk.onDestroy();
        super.onDestroy();
    }
}
