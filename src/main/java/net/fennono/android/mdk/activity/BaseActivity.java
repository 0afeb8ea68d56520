/*
 * Routes each lifecycle, result, new-intent and permission callback to mdk before the platform's
 * own handling. Back finishes the activity only when the "win" component's getBackAgain allows it.
 * init must run with an MDK that has "win" registered before any of these callbacks arrive.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.fennono.android.mdk.MDK;

public class BaseActivity extends Activity {
    protected MDK mdk;
    protected ActivityBase activityBase;

    protected void init(MDK mdk) {
        this.mdk = mdk;
        this.activityBase = (ActivityBase) mdk.get("win");

        activityBase.setBackAgain("", 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mdk.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mdk.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mdk.onRequestPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back does nothing unless getBackAgain returns true.
        if (activityBase.getBackAgain()) {
            finish();
        }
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
