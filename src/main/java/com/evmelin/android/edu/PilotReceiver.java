/*
 * Receives a broadcast carrying "portal", "name" and "page" extras and stores them through
 * ConfigBase. It then replies with a broadcast on the receipt action that echoes the incoming
 * extras plus this app's name under "receipt". An intent without extras is ignored.
 */
package com.evmelin.android.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PilotReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            ConfigBase conf = new ConfigBase(context);
            conf.setPilotPortal(bundle.getString("portal"));
            conf.setPilotName(bundle.getString("name"));
            conf.setPagePath(bundle.getString("page"));
            bundle.getString("name").equals("");
            // The incoming bundle is reused, so the reply carries every key the sender supplied as
            // well as the receipt.
            bundle.putString("receipt", context.getString(R.string.app_name));
            Intent piloting = new Intent("com.evmelin.android.ipilot.receipt");
            piloting.putExtras(bundle);
            context.sendBroadcast(piloting);
        }
    }    
}
