/*
 * Owns one socket push task and one HTTP push task and switches between them using the connection
 * type the server returns. Construction builds both tasks and registers the HTTP polling alarm
 * when the switch manager already reports HTTP as open. After each normal HTTP reply,
 * updatePushTaskStatus starts the socket if needed and stores the new type. It then reschedules
 * the polling alarm with a randomized interval. startHttpPushIfSocketIsNotWork lets a failing
 * socket fall back to a single HTTP poll.
 */
package com.sina.push.connection;

import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.mps.MPSChannel;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.Random;

public class PushTaskManager {

    private SinaPushService mSinaPush = null;
    private SocketPushTask mSocketPushTask = null;
    private HttpPushTask mHttpPushTask = null;
    private SwitchTagManager mSwitchManager = null;
    private PreferenceUtil mPref = null;
    private MPSChannel mpsChannel = null;

    /**
     * Both tasks read the service from this manager in their constructors, so mSinaPush must be
     * assigned before they are created.
     */
    public PushTaskManager(SinaPushService sinaPush) {
        this.mSinaPush = sinaPush;
        mPref = sinaPush.getPreferenceUtil();
        mSocketPushTask = new SocketPushTask(this);
        mHttpPushTask = new HttpPushTask(this);

        mSwitchManager = SwitchTagManager.getInstance(mPref);
        if (mSwitchManager.isHttpConnectionOpen()) {
            mHttpPushTask.registerHttpPushTaskAlarm();
        }
    }

    /**
     * Delegates to the service constructor, so the alarm may already be registered before
     * mpsChannel is stored.
     */
    public PushTaskManager(MPSChannel mpschannnel) {
        this(mpschannnel.getService());
        this.mpsChannel = mpschannnel;
    }

    public void startSocketPush() {
        if (mSocketPushTask != null)
            mSocketPushTask.startSocketPush();
    }

    public void checkSocketPush() {
        if (mSocketPushTask != null)
            mSocketPushTask.checkSocketPush();
    }

    public void stopSocketPush() {
        if (mSocketPushTask != null)
            mSocketPushTask.stopSocketPush();
    }

    public void restartSocketPush() {
        if (mSocketPushTask != null)
            mSocketPushTask.restartSocketPush();
    }

    public void startHttpPush(int type) {
        if (mHttpPushTask != null)
            mHttpPushTask.startHttpPush(type);
    }

    public void stopHttpPush() {
        if (mHttpPushTask != null)
            mHttpPushTask.cancelHttpPushTaskAlarm();
    }

    /**
     * Trace: a count of 1 re-arms the fallback flag. A count of 2 then starts one HTTP poll with
     * type 5. If that poll returns a normal reply, the flag is cleared, so a count of 3 starts no
     * further poll until the count returns to 1.
     */
    public void startHttpPushIfSocketIsNotWork(long socketRunningCnt) {
        if (socketRunningCnt == 1) {
            mHttpPushTask.setStartHttpConnWhenSocketUnavailable(true);
        }
        if (socketRunningCnt >= 2) {
            LogUtil.warning("SocketPushTaskRunner.doesn't work，Run HttpPushTask, StartHttpWhenSocketUnavailable="
                    + mHttpPushTask.isStartHttpConnWhenSocketUnavailable());
            if (mHttpPushTask.isStartHttpConnWhenSocketUnavailable()) {
                startHttpPush(HttpPushTask.TYPE_SOCKET_UNAVAILABLE);
            }
        }
    }

    public void interrupteSocketRunner() {

        if (mSocketPushTask != null)
            mSocketPushTask.interrupteSocketRunner();
    }

    public boolean isSocketPushTaskRunnerRunning() {
        if (mSocketPushTask != null)
            return mSocketPushTask.isSocketPushTaskRunnerRunning();
        return false;
    }

    /**
     * Returns 0 when there is no socket task; HttpPushTask sends this value as lc_state.
     */
    public int getSocketConnectionState() {
        if (mSocketPushTask != null)
            return mSocketPushTask.getSocketConnectionState();
        return 0;
    }

    /**
     * A socket-only reply starts the socket when its runner is not running and cancels HTTP
     * polling. A reply opening both starts the socket and leaves the alarm as it is. Other types
     * only update the stored type below.
     */
    public void updatePushTaskStatus(HttpPushMsgPacket resp) {

        switch (resp.getConnectType()) {
        case SwitchTagManager.ConnectionType.SOCKETCONNECTION_OPEN:
            if (!isSocketPushTaskRunnerRunning())
                startSocketPush();
            mHttpPushTask.cancelHttpPushTaskAlarm();
            break;
        case SwitchTagManager.ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN:
            if (!isSocketPushTaskRunnerRunning())
                startSocketPush();
            break;
        }

        mSwitchManager.setConnectType(resp.getConnectType());
        mHttpPushTask.setStartHttpConnWhenSocketUnavailable(false);

        if (mSwitchManager.isHttpConnectionOpen()) {
            // The reconnect wait arrives in seconds. Trace: 300 becomes 300 000 ms, and the offset
            // of -60 000 to 59 000 ms gives a value from 240 000 to 359 000 ms.
            long interval = 1000 * resp.getReconnectWait();
            LogUtil.verbose("HttpConnectionOpen, reset HttpPushTaskAlarm interval=" + interval);
            if (interval > 0) {
                // spread requests by a random offset of -60..59 seconds
                int random = new Random().nextInt(120) - 60;
                long offset = random * 1000L;
                interval += offset;
                // A small wait such as 30 s can fall to zero or below after the offset. In that
                // case the old interval and alarm are kept.
                if (interval > 0) {
                    LogUtil.verbose("adjust http connection interval=" + interval + ",var=" + offset);
                    mHttpPushTask.setHttpRequestLoopInterval(interval);
                    // The alarm is cancelled before registering again so the new interval replaces
                    // the old schedule.
                    mHttpPushTask.cancelHttpPushTaskAlarm();
                    mHttpPushTask.registerHttpPushTaskAlarm();
                }
            }
        }
    }

    public void sendHeartBeat() {
        if (mSocketPushTask != null)
            mSocketPushTask.sendHeartBeat();
    }

    public void sendClickFeedBack(ClickFeedBackMessage message) {
        if (mSocketPushTask != null)
            mSocketPushTask.sendClickFeedBack(message);
    }

    public void sendUploadData(UploadMessage data) {
        if (data != null && mSocketPushTask != null)
            mSocketPushTask.sendUploadMessage(data.getBinMessage());
    }

    public SocketPushTask getSocketPushTask() {
        if (mSocketPushTask != null)
            return mSocketPushTask;
        return null;
    }

    public HttpPushTask getHttpPushTask() {
        if (mHttpPushTask != null)
            return mHttpPushTask;
        return null;
    }

    public SinaPushService getSinaPushService() {
        return mSinaPush;
    }

    public void setSinaPushService(SinaPushService mSinaPush) {
        this.mSinaPush = mSinaPush;
    }

    public MPSChannel getMpsChannel() {
        return mpsChannel;
    }
}
