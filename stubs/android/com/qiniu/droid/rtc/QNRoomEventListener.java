// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
package com.qiniu.droid.rtc;

public interface QNRoomEventListener {
    void onJoinedRoom();

    void onLocalPublished();

    void onSubscribed(String userId);

    void onRemotePublished(String userId, boolean hasAudio, boolean hasVideo);

    QNRemoteSurfaceView onRemoteStreamAdded(String userId, boolean hasAudio, boolean hasVideo, boolean isDataStream, boolean isScreen);

    void onRemoteStreamRemoved(String userId);

    void onRemoteUnpublished(String userId);

    void onRemoteMute(String userId, boolean audioMuted, boolean videoMuted);

    void onRemoteUserJoined(String userId);

    void onRemoteUserLeaved(String userId);

    void onUserKickedOut(String userId);

    void onStateChanged(QNRoomState state);

    void onError(int errorCode, String msg);

    void onStatisticsUpdated(QNStatisticsReport report);
}
