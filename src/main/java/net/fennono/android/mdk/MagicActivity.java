/*
 * Keeps an Activity given at construction, as a subclass of MagicCall.
 */
package net.fennono.android.mdk;

import android.app.Activity;

import net.fennono.android.utils.MagicCall;

public class MagicActivity extends MagicCall {

    private Activity activity;

    public MagicActivity(Activity activity) {
        this.activity = activity;
    }

    public static void main(String[] args) {

    }
}
