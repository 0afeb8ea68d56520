/*
 * Caches videos in a fixed folder on external storage through Cachable and opens the "EDU" app
 * storage in multi-process mode; isStreamVideo tells stream sources apart from other sources.
 */
package com.evmelin.android.edu.data;

import android.content.Context;
import android.text.TextUtils;

import com.evmelin.android.edu.Config;

import net.fennono.android.utils.MagicContext;

public class Video extends Cachable {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private MagicContext magicContext;
	private Context context;
	
	private final String KEY_PATH = "KEY_PATH"; 
	private final String KEY_FILE = "KEY_FILE";
	
	private final String SETTINGS_VIDEO_VER = "SETTINGS_CONTACT_VER_";
	private final String SETTINGS_VIDEO_DATA = "SETTINGS_CONTACT_DATA_";
	
	public Video(Context context) {
		super(context);
		
		setCachePath("/sdcard/com.evmelin.android.edu/video/cache/");
		
		this.context = context;
		magicContext = new MagicContext(context);
		magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
	}	
	
	/**
	 * Returns false only for a URL that starts with "http", in any case, and whose extension from
	 * getExtName is not ".m3u8". Empty URLs, local URLs and .m3u8 URLs give true.
	 */
	public boolean isStreamVideo(String url) {
		if (!TextUtils.isEmpty(url)) {
			
			url = url.toLowerCase();
			
			if (!(url.indexOf("http") != 0 || getExtName(url).equals(".m3u8"))) {
				return false;
			}
		}
		return true;
	}
}
