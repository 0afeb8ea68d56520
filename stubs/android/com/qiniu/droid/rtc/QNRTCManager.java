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
    private final ArrayList<QNRemoteSurfaceView> remoteWindows = new ArrayList<>();
    private final ArrayList<String> publishingUsers = new ArrayList<>();
    private QNRoomEventListener listener;
    private QNRTCSetting setting;
    private QNLocalSurfaceView localWindow;
    private QNBeautySetting beauty;
    private boolean previewEnabled;
    private QNRoomState state = QNRoomState.IDLE;
    private String roomToken;

    public void setRoomEventListener(QNRoomEventListener l) {
        listener = l;
    }

    public void addRemoteWindow(QNRemoteSurfaceView view) {
        remoteWindows.add(view);
    }

    public void setBeauty(QNBeautySetting b) {
        beauty = b;
    }

    public void initialize(Context context, QNRTCSetting s, QNLocalSurfaceView local) {
        setting = s;
        localWindow = local;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    public void joinRoom(String token) {
        roomToken = token;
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

    public ArrayList<String> getPublishingUserList() {
        return new ArrayList<>(publishingUsers);
    }

    public void subscribe(final String userId) {
        main.post(new Runnable() {
            public void run() {
                if (listener != null && publishingUsers.contains(userId)) {
                    listener.onSubscribed(userId);
                }
            }
        });
    }

    public void unsubscribe(String userId) {
    }

    public void leaveRoom() {
        state = QNRoomState.IDLE;
    }

    public void destroy() {
        listener = null;
        remoteWindows.clear();
    }
}
