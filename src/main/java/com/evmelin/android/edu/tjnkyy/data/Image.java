/*
 * Loads images, preferring a local cache, and registers cached files with the device gallery. The
 * constructor points the Cachable cache at a folder under /sdcard named from two string resources.
 * getImageStream asks cache for a local file and falls back to reading the URL. cached adds a
 * stored file to MediaStore and requests a media scan.
 */
package com.evmelin.android.edu.tjnkyy.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.R;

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
        // The path ends in a slash so file names can be appended directly.
        setCachePath(
                "/sdcard/com.evmelin.android.edu.tjnkyy/" +
                activity.getString(R.string.app_shortname) +
                activity.getString(R.string.msg_image_library) + "/"
        );

        context = activity.getApplicationContext();
        magicContext = new MagicContext(context);
    }

    /**
     * filePath must end with a separator, since the full path is filePath + fileName. A failed
     * MediaStore insert is only logged; the scan broadcast is sent either way.
     */
    public void cached(String filePath, String fileName) {
        Log.v(LOG_TAG, "Cached: " + filePath + " : " + fileName);
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), filePath + fileName, fileName, null);
        } catch(Exception ex) {
            Log.v(LOG_TAG, "Got exception when refresh media store " + ex.getMessage());
        }

        context.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath + fileName)))
        );

    }

    /**
     * An empty result from cache means no local copy, so the URL is read directly. Returns null on
     * any failure; the caller owns the stream and must close it.
     */
    public InputStream getImageStream(String location) {
        InputStream is = null;
        try {
            String cacheFile = cache("", location);
            Log.v(LOG_TAG, "Read Cache:" + cacheFile);

            if(TextUtils.isEmpty(cacheFile)) {
                URL url = new URL(location);
                URLConnection connection = url.openConnection();
                is = connection.getInputStream();
            } else {
                is = new FileInputStream(cacheFile);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return is;
    }
}
