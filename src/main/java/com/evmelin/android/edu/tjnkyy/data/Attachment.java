/*
 * Fetches named files into a fixed cache directory through Cachable's download. open starts a new
 * thread for each call, so the download runs off the caller's thread and open returns at once.
 */
package com.evmelin.android.edu.tjnkyy.data;

import android.app.Activity;
import android.content.Context;

import com.evmelin.android.edu.tjnkyy.Config;

import net.fennono.android.utils.MagicContext;

public class Attachment extends Cachable {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private Activity activity;
	private Context context;
	private MagicContext magicContext;

	public Attachment(Activity currentActivity) {
		super(currentActivity);
		activity = currentActivity;
		setCachePath("/sdcard/com.evmelin.android.edu.tjnkyy/files/cache/");
		context = activity.getApplicationContext();
		magicContext = new MagicContext(context);
	}

	public void open(final String name, final String path) {
		new Thread(){
			public  void run(){
				download(name, path, true);
			}
		}.start();
	}


}
