/*
 * Keeps a local image cache in a folder on external storage, built on Cachable. getImageStream
 * reads an image from a local file when cache("", path) gives a cached path, and otherwise reads
 * it straight from the network. cached registers a stored file with the system media store and
 * asks the media scanner to index it.
 */
package com.evmelin.android.edu.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.fennono.android.utils.MagicContext;

public class Image extends Cachable {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	private MagicContext magicContext;
	private Context context;
	
	public Image(Activity activity) {
		super(activity);
		
		// The folder is built from two string resources and must end in "/", because cached joins
		// path and name with no separator.
		setCachePath("/sdcard/com.evmelin.android.edu/" + 
						activity.getString(R.string.app_shortname) + 
						activity.getString(R.string.msg_image_library) + 
						"/");
		
		context = activity.getApplicationContext();
		magicContext = new MagicContext(context);
	}
	
	@Override
	public void cached(String path, String name) {
		Log.v(LOG_TAG, "Cached: " + path + " : " + name);
		
		try {
			// A media store failure is only logged, so the scan broadcast below is still sent.
			MediaStore.Images.Media.insertImage(context.getContentResolver(), path + name, name, null);
		} catch (Exception e) {
			Log.v(LOG_TAG, "Got exception when refresh media store " + e.getMessage());
		}
		
		context.sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
						Uri.fromFile(new File(path + name)))
				);
	}	
	
	public InputStream getImageStream(String path) {
		InputStream inputStream = null;
		
		URLConnection connection = null;
		
		try {
			// An empty result means there is no local copy, so the URL is opened directly. The
			// caller owns the returned stream and must close it; it is null if anything threw.
			String cachePath = cache("", path);
			Log.v(LOG_TAG, "Read Cache:" + cachePath);
			if (TextUtils.isEmpty(cachePath)) {
				URL imageUrl = new URL(path);
				connection = imageUrl.openConnection();
		        
		        inputStream = connection.getInputStream();
		        
			} else {
				inputStream = new FileInputStream(cachePath);
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;
	}
}
