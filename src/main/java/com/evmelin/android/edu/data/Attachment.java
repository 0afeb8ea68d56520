/*
 * Downloads named files into a fixed cache directory on external storage through the download
 * method inherited from Cachable; open starts that download on a new thread and returns at once,
 * without reporting the result.
 */
package com.evmelin.android.edu.data;

import android.app.Activity;
import android.content.Context;

import com.evmelin.android.edu.Config;

import net.fennono.android.utils.MagicContext;

public class Attachment extends Cachable {
    private final String LOG_TAG = Config.APP_LOG_TAG;

    private Context context;
    private Activity activity;

    private MagicContext magicContext;

    public Attachment(Activity activity) {
        super(activity);

        this.activity = activity;
        setCachePath("/sdcard/com.evmelin.android.edu/files/cache/");
        this.context = activity.getApplicationContext();
        this.magicContext = new MagicContext(context);
    }

    public void open(final String name, final String path) {
        new Thread() {
            @Override
            public void run() {
                download(name, path, true);
            }
        }.start();
    }

}
