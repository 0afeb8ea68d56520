/*
 * Logs each broadcast it receives and passes the application context to Push.check; the intent's
 * action is not inspected, so any broadcast routed here triggers the check.
 */
package com.evmelin.android.edu.tjnkyy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.push.Push;

/**
 * <div>Receives the boot broadcast and checks the push setup.</div>
 */
public class BootReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.i( Config.APP_LOG_TAG , "BootReceiver onReceive" );
		Push.check(context.getApplicationContext());
    }
}
