/*
 * Logs each broadcast it receives, then runs Push.check with the application context.
 */
package com.evmelin.android.edu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evmelin.android.edu.push.Push;

public class BootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    Log.i(Config.APP_LOG_TAG, "BootReceiver onReceive");
	    
	    Push.check(context.getApplicationContext());
	}
}
