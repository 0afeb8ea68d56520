// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
// There is no native engine here to set up.
package com.qiniu.droid.rtc;

import android.content.Context;

public class QNRTCEnv {
    public static void setLogLevel(QNLogLevel level) {
    }

    public static void init(Context c) {
    }
}
