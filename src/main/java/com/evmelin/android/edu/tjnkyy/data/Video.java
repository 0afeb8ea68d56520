/*
 * Video cache helper that sets the video cache folder on the shared cache base, opens the "EDU"
 * multi-process storage, and tells stream sources from plain web files.
 */
package com.evmelin.android.edu.tjnkyy.data;

import android.content.Context;
import android.text.TextUtils;

import com.evmelin.android.edu.tjnkyy.Config;

import net.fennono.android.utils.MagicContext;

public class Video extends Cachable {
    private final String LOG_TAG = Config.APP_LOG_TAG;
    private Context context;
    private MagicContext magicContext;

    private final String KEY_PATH = "KEY_PATH";
    private final String KEY_FILE = "KEY_FILE";

    private final String SETTINGS_VIDEO_VER = "SETTINGS_CONTACT_VER_";
    private final String SETTINGS_VIDEO_DATA = "SETTINGS_CONTACT_DATA_";

    public Video(final Context context) {
        super(context);
        this.setCachePath("/sdcard/com.evmelin.android.edu.tjnkyy/video/cache/");
        this.context = context;

        this.magicContext = new MagicContext(context);
        this.magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    public boolean isStreamVideo(final String target) {
        boolean isStreamVideo = true;

        if (!TextUtils.isEmpty(target)) {
            String lowerUrl = target.toLowerCase();
            if (lowerUrl.indexOf("http") == 0 && (!this.getExtName(lowerUrl).equals(".m3u8"))) {
                isStreamVideo = false;
            }
        }

        return isStreamVideo;
    }
}
