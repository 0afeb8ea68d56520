// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
package com.qiniu.droid.rtc;

import android.content.Context;
import android.view.SurfaceView;

public class QNRemoteSurfaceView extends SurfaceView {
    public QNRemoteSurfaceView(Context context) {
        super(context);
    }
}
