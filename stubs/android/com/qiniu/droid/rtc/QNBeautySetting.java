// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
package com.qiniu.droid.rtc;

public class QNBeautySetting {
    public final float smooth, whiten, redden;
    public boolean enabled;

    public QNBeautySetting(float smooth, float whiten, float redden) {
        this.smooth = smooth;
        this.whiten = whiten;
        this.redden = redden;
    }

    public void setEnable(boolean enable) {
        enabled = enable;
    }
}
