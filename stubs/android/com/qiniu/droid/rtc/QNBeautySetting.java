// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
// There is no camera filter here, so the setting is taken and not kept.
package com.qiniu.droid.rtc;

public class QNBeautySetting {
    public QNBeautySetting(float smooth, float whiten, float redden) {
    }

    public void setEnable(boolean enable) {
    }
}
