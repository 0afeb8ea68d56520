// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
package com.qiniu.droid.rtc;

import android.content.Context;

public class QNRTCEnv {
    static QNLogLevel logLevel = QNLogLevel.INFO;
    static Context context;

    public static void setLogLevel(QNLogLevel level) {
        logLevel = level;
    }

    public static void init(Context c) {
        context = c.getApplicationContext();
    }
}
