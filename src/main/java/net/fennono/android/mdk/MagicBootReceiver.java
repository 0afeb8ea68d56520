/*
 * Logs on any broadcast delivered to it and calls ServiceManager.launch with the application
 * context, the same start-up step MagicApplication runs.
 */
package net.fennono.android.mdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.fennono.android.mdk.service.ServiceManager;

public class MagicBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MDKConfig.debug("MagicBootReceiver", "onReceive");
        ServiceManager.launch(context.getApplicationContext());
    }
}
