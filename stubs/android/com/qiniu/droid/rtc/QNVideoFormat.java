// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
package com.qiniu.droid.rtc;

public class QNVideoFormat {
    public QNVideoFormat(int width, int height, int fps) {
    }
}
