/*
 * Polls the push server over HTTP on a background thread as a companion or fallback to the socket
 * connection. A repeating alarm, whose period is a static interval shared by every instance,
 * triggers the polls. Each request posts identity, network and socket-state fields along with a
 * trigger type. A normal reply sends each message to the service's onPush and then lets
 * PushTaskManager reset the connection mode and interval. A missing or invalid-aid reply hands the
 * returned aid to AidReport and may poll again at once.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.HttpMessageParser;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.ArrayList;

public class HttpPushTask {

    private PreferenceUtil mPref = null;
    private PushLogMgr mLogMgr = null;
    private SinaPushService mSinaPush = null;
    private PushTaskManager mPushTaskManager = null;
    private Thread runner = null;
    private volatile boolean mIsRunning = false;
    /**
     * The constructor sets this true. PushTaskManager clears it after any normal HTTP reply and
     * sets it again when the socket runner count is 1, so it decides whether a socket failure may
     * start an HTTP poll.
     */
    private boolean startHttpConnWhenSocketUnavailable = true;

    /**
     * This is static, so a new interval set through any instance changes the next alarm
     * registration for all of them. The default is 300 000 ms.
     */
    private static volatile long mHttpRequestLoopInterval = 5 * 60 * 1000;

    public HttpPushTask(PushTaskManager pushTaskManager) {
        this.mSinaPush = pushTaskManager.getSinaPushService();
        this.mPref = mSinaPush.getPreferenceUtil();
        this.mLogMgr = mSinaPush.getPushLogMgr();
        this.mPushTaskManager = pushTaskManager;
        this.startHttpConnWhenSocketUnavailable = true;
    }

    public static final int RESULT_NORMAL                = 0;
    public static final int RESULT_NO_AID_OR_AID_IS_INVALID = 1;

    public static final int FLAG_CLOSE_WHEN_SOCKET_UNAVAILABLE  = 0;
    public static final int FLAG_RUN_WHEN_SOCKET_UNAVAILABLE    = 1;
    /**
     * The TYPE_ values are sent unchanged as the "type" field, telling the server what triggered
     * the poll.
     */
    public static final int TYPE_MPS_FIRST_CHECK_IN             = 1;
    public static final int TYPE_NETWORK_SWITCH                 = 2;
    public static final int TYPE_USER_SWITCH                    = 3;
    public static final int TYPE_TIMER_LOOP                     = 4;
    public static final int TYPE_SOCKET_UNAVAILABLE             = 5;

    public void registerHttpPushTaskAlarm() {
        if (mSinaPush.getPushAlarmManager() != null) {
            // The first alarm fires one full interval from now on the elapsed-realtime clock. With
            // the default that is 300 000 ms later, and it then repeats at that period.
            long startTime = SystemClock.elapsedRealtime() + mHttpRequestLoopInterval;
            mSinaPush.getPushAlarmManager().registerAlarm(PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK,
                    mHttpRequestLoopInterval, startTime);
        }
    }

    public void cancelHttpPushTaskAlarm() {
        if (mSinaPush.getPushAlarmManager() != null) {
            mSinaPush.getPushAlarmManager().cancleAlarm(PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK);
        }
    }

    /**
     * Each call starts a new thread; failures are logged and not rethrown, and the thread's
     * looper quits once the messages already due are handled, so the thread then ends.
     */
    public void startHttpPush(final int type) {

        mIsRunning = true;
        runner = new Thread(new Runnable() {

            @Override
            public void run() {

                Looper.prepare();

                try {
                    request(type);
                } catch (Exception e) {
                    LogUtil.error("HttPPushTaskRunner ex: " + LogUtil.parseException(e));

                    mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                            HttpPushTask.class.getName(), "startHttpPush", e.getMessage());
                } finally {

                    mIsRunning = false;
                    runner = null;
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });

        runner.setName("HttpPush-task");
        runner.start();
    }

    public void stopHttpPush() {
        cancelHttpPushTaskAlarm();
    }

    /**
     * Runs on the thread started by startHttpPush. IO and parse failures are logged here and end
     * the poll; any other exception reaches the catch in run.
     */
    private void request(int type) {

        LogUtil.info("HTTPPushTask.Request");

        Bundle param = new Bundle();
        param.putString("aid", mPref.getAid());
        param.putString("gdid", mPref.getGdid());
        param.putString("appid", mPref.getAppid());
        param.putString("gsid", mPref.getGsid());
        param.putString("uid", String.valueOf(mPref.getUid()));
        param.putString("wm", mPref.getWM());
        param.putString("network_type", NetworkState.netStatus.name());
        param.putString("apn", NetworkState.getPreferApn(mSinaPush.getApplicationContext()));
        param.putString("type", String.valueOf(type));
        param.putString("client_ua", mPref.getClient_ua());
        // This is the socket task's connection state, or 0 when PushTaskManager has no socket
        // task.
        param.putString("lc_state", String.valueOf(mPushTaskManager.getSocketConnectionState()));

        try {

            String result = HttpManager.post("https://api.weibo.cn/2/push/sc_get_msgs",
                    param, mSinaPush);

            HttpPushMsgPacket rspVo = HttpMessageParser.parse(result);

            LogUtil.debug("HTTPPushTask.Result: " + rspVo);
            if (rspVo != null) {
                mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_CALL_HTTPMSG),
                        String.valueOf(rspVo.getResult()), NetworkState.netStatus.name());
            }

            // Only a normal reply reaches updatePushTaskStatus, so only it can change the
            // connection type or the alarm interval.
            if (rspVo != null && rspVo.getResult() == RESULT_NORMAL) {
                int pushMsgCount = rspVo.getMessageCount();
                if (pushMsgCount > 0) {
                    ArrayList<PushMsgPacket> msgList = rspVo.getPushMsgList();
                    PushMsgPacket rspMsg = null;
                    for (int i = 0; i < msgList.size(); i++) {
                        rspMsg = msgList.get(i);
                        mSinaPush.onPush(rspMsg);
                    }
                }
                mPushTaskManager.updatePushTaskStatus(rspVo);
            } else if (rspVo != null && rspVo.getResult() == RESULT_NO_AID_OR_AID_IS_INVALID) {
                String aid = rspVo.getAid();
                // A null or empty aid in an invalid-aid reply leaves the stored aid and the report
                // flag unchanged.
                if (aid != null && !aid.equals("")) {
                    if (AidReport.getInstance(mSinaPush).isAidNeedReport(aid)) {
                        AidReport.getInstance(mSinaPush).reportAid();
                    }
                    // Ask again only with an aid other than the one just refused; the same
                    // answer waits for the next alarm.
                    if (!aid.equals(param.getString("aid"))) {
                        startHttpPush(type);
                    }
                }
            }
        } catch (IOException e) {
            // An IO failure is logged with the polled URL and is not retried here; the next alarm
            // makes the next attempt.
            mLogMgr.writeIOExLog(e, "https://api.weibo.cn/2/push/sc_get_msgs");
            LogUtil.error("get http push request err", e);
        } catch (PushParseException e) {
            mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                    HttpPushTask.class.getName(), "request", e.getMessage());
        }
    }

    /**
     * A new value takes effect only when the alarm is registered again, as updatePushTaskStatus
     * does after changing it.
     */
    public void setHttpRequestLoopInterval(long httpRequestLoopInterval) {
        HttpPushTask.mHttpRequestLoopInterval = httpRequestLoopInterval;
    }

    public long getHttpRequestLoopInterval() {
        return HttpPushTask.mHttpRequestLoopInterval;
    }

    public boolean isStartHttpConnWhenSocketUnavailable() {
        return startHttpConnWhenSocketUnavailable;
    }

    public void setStartHttpConnWhenSocketUnavailable(boolean startHttpConnWhenSocketUnavailable) {
        this.startHttpConnWhenSocketUnavailable = startHttpConnWhenSocketUnavailable;
    }
}
