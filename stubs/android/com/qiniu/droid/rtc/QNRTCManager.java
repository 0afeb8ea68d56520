// Stand-in for the Qiniu RTC video-call SDK (com.qiniu.droid.rtc), which cannot be had here;
// only the members net.fennono.android.mdk.activity.VideoRoom calls.
// There is no media server here: joining a room succeeds at once with nobody else in it, and
// callbacks arrive on the main thread.
package com.qiniu.droid.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class QNRTCManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private QNRoomEventListener listener;
    private QNRoomState state = QNRoomState.IDLE;

    public void setRoomEventListener(QNRoomEventListener l) {
        listener = l;
    }

    public void addRemoteWindow(QNRemoteSurfaceView view) {
    }

    public void setBeauty(QNBeautySetting b) {
    }

    public void initialize(Context context, QNRTCSetting s, QNLocalSurfaceView local) {
    }

    public void setPreviewEnabled(boolean enabled) {
    }

    /**
     * The token is not checked; Qiniu's SDK reports a bad token through onError instead of
     * joining.
     */
    public void joinRoom(String token) {
        state = QNRoomState.CONNECTING;
        main.post(new Runnable() {
            public void run() {
                if (listener != null && state == QNRoomState.CONNECTING) {
                    state = QNRoomState.CONNECTED;
                    listener.onStateChanged(state);
                    listener.onJoinedRoom();
                }
            }
        });
    }

    public void publish() {
        main.post(new Runnable() {
            public void run() {
                if (listener != null && state == QNRoomState.CONNECTED) {
                    listener.onLocalPublished();
                }
            }
        });
    }

    /** Nobody else publishes in this room. */
    public ArrayList<String> getPublishingUserList() {
        return new ArrayList<>();
    }

    /** Nobody else publishes, so no subscription is ever made. */
    public void subscribe(String userId) {
    }

    public void unsubscribe(String userId) {
    }

    public void leaveRoom() {
        state = QNRoomState.IDLE;
    }

    public void destroy() {
        listener = null;
    }
}
