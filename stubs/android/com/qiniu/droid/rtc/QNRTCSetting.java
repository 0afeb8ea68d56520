// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
package com.qiniu.droid.rtc;

public class QNRTCSetting {
    public enum CAMERA_FACING_ID { FRONT, BACK }

    public CAMERA_FACING_ID cameraId = CAMERA_FACING_ID.FRONT;
    public boolean hwCodec, screenCapture;
    public QNVideoFormat previewFormat, encodeFormat;
    public int audioBitrate, videoBitrate, minBitrate, maxBitrate;

    public QNRTCSetting setCameraID(CAMERA_FACING_ID id) {
        cameraId = id;
        return this;
    }

    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        hwCodec = enabled;
        return this;
    }

    public QNRTCSetting setScreenCaptureEnabled(boolean enabled) {
        screenCapture = enabled;
        return this;
    }

    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat format) {
        previewFormat = format;
        return this;
    }

    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat format) {
        encodeFormat = format;
        return this;
    }

    public QNRTCSetting setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
        return this;
    }

    public QNRTCSetting setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
        return this;
    }

    public QNRTCSetting setBitrateRange(int min, int max) {
        minBitrate = min;
        maxBitrate = max;
        return this;
    }
}
