/*
 * Keeps the server informed of this device's current aid and reports it again whenever it changes.
 * isAidNeedReport compares a candidate aid with the one kept in preferences and persists both the
 * aid and a pending-report flag. reportAid then posts the stored app id, aid, user agent and gdid
 * on a new thread, retrying a few times. On success it clears that flag; when every attempt fails
 * it sends the channel manager a switch-user command.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.AidReportResult;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class AidReport {

    private Thread runner = null;
    private volatile boolean mIsRunning = false;
    private String mUrl = "https://api.weibo.cn/2/push/update.php";
    /**
     * At most three posts per reportAid call, with an INTERVAL pause of 20 000 ms after each
     * failed attempt except the last.
     */
    private final int MAX_RETRY_TIMES = 3;
    private final long INTERVAL = 20 * 1000;
    private final long MAX_INTERVAL = 10 * 60 * 1000;
    private static AidReport instance = null;
    private PreferenceUtil mPref;
    private PushLogMgr mLogMgr;
    private SinaPushService mSinaPush;

    private AidReport(SinaPushService sinaPush) {
        mSinaPush = sinaPush;
        mPref = sinaPush.getPreferenceUtil();
        mLogMgr = sinaPush.getPushLogMgr();
    }

    /**
     * The first caller's service supplies the preferences and log manager; later calls get the
     * same instance whatever service they pass.
     */
    public static synchronized AidReport getInstance(SinaPushService sinaPush) {
        if (instance == null) {
            instance = new AidReport(sinaPush);
        }

        return instance;
    }

    public static final String FLAG_NEED_REPORT_AID     = "1";
    public static final String FLAG_NOT_NEED_REPORT_AID = "0";
    public static final String RESULT_NORMAL            = "0";

    /**
     * Trace: stored "A" and new "B" sets the flag to "1", stores "B" and returns true. A later
     * call with "B" returns the stored flag, which stays true until a successful report writes
     * "0". An empty stored aid equal to the argument returns false.
     */
    public boolean isAidNeedReport(String newAid) {
        boolean needReport = false;
        
        if(!mPref.getAid().equals(newAid)) {
            LogUtil.debug("check aid: local->" + mPref.getAid() + ", new->" + newAid);
            mPref.setNeedReportAid(FLAG_NEED_REPORT_AID);
            mPref.setAid(newAid);
            needReport = true;
        } else {
            if (!mPref.getAid().equals("")) {
                if(mPref.isNeedReportAid()){
                    needReport = true;
                } else {
                    needReport = false;
                }
            } else {
                needReport = false;
            }
            
        }

        return needReport;
    }

    /**
     * Each call starts a new thread and returns at once. The parameters are read from preferences
     * when the thread runs, so the aid posted is whatever isAidNeedReport last stored.
     */
    public void reportAid() {

        mIsRunning = true;
        runner = new Thread(new Runnable() {
            @Override
            public void run() {

                // Looper.prepare lets code on this thread build Handlers; Looper.loop at the end
                // handles the messages already due, then quits so the thread ends.
                Looper.prepare();

                try {
                    Bundle param = new Bundle();
                    param.putString("app_id", mPref.getAppid());
                    param.putString("device_key", mPref.getAid());
                    param.putString("ua", mPref.getClient_ua());
                    String gdid = mPref.getGdid();
                    param.putString("gdid", gdid);
                    param.putString("of", "json");

                    // Trace: a failure on attempt one makes retryTimes 1, logs it and sleeps. A
                    // failure on attempt two does the same. A failure on attempt three reaches 3
                    // and rethrows to the outer catch, so at most three posts are made with two 20
                    // s waits.
                    int retryTimes = 0;
                    while (retryTimes < MAX_RETRY_TIMES) {
                        LogUtil.debug("report aid mRetryTimes :" + retryTimes);
                        try {

                            String result = HttpManager.post(mUrl, param, mSinaPush);
                            LogUtil.verbose("report aid result:" + result);

                            // The response is checked before parsing, so a rejected response takes
                            // one of the catch branches below rather than the result-code branch.
                            ResponseDataParser.checkResponse(result);

                            AidReportResult reportResult = ResponseDataParser
                                    .parseAidReportResult(result);

                            LogUtil.debug("Aid Update: " + reportResult);
                            if (reportResult != null && reportResult instanceof AidReportResult) {
                                String code = reportResult.getResult();
                                // Only result code "0" counts as success. The break skips the
                                // sleep, so a successful report ends the thread with no delay.
                                if (code.equals(RESULT_NORMAL)) {
                                    mPref.setNeedReportAid(FLAG_NOT_NEED_REPORT_AID);
                                    LogUtil.debug("report aid success!");
                                    mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_REPORT_AID_SUCCESS), mPref.getAid());
                                    break;
                                } else {
                                    LogUtil.warning("report aid fail! Result = "
                                            + reportResult.getResult());
                                    mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), "Aid Report" , code + "", reportResult.toString());

                                    // A non-zero code uses the same retry budget as a thrown
                                    // failure. On the last attempt the plain Exception goes
                                    // straight to the outer catch.
                                    retryTimes++;
                                    if (retryTimes >= MAX_RETRY_TIMES) {
                                        throw new Exception();
                                    }
                                }
                            } else {
                                throw new PushParseException("Aid Update result null");
                            }
                        } catch (IOException e) {
                            retryTimes++;
                            if (retryTimes >= MAX_RETRY_TIMES) {
                                // The exception is rethrown on the last attempt, so only attempts
                                // one and two are logged here.
                                throw e;
                            }
                            LogUtil.error("report aid err", e);

                            mLogMgr.writeIOExLog(e, mUrl);
                        } catch (PushParseException e) {
                            retryTimes++;
                            if (retryTimes >= MAX_RETRY_TIMES) {
                                throw e;
                            }
                            LogUtil.error("report aid err", e);

                            mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                                    AidReport.class.getName(), "reportAid", e.getMessage());
                        } catch (PushApiException e) {
                            retryTimes++;
                            if (retryTimes >= MAX_RETRY_TIMES) {
                                throw e;
                            }
                            LogUtil.error("report aid err", e);

                            mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                                    AidReport.class.getName(), "reportAid", e.getMessage());
                        }

                        // An interrupt during this sleep also lands in the outer catch and
                        // triggers the restart command.
                        Thread.sleep(INTERVAL);
                    }
                } catch (Exception e) {
                    // all retries failed: ask the channel manager to restart push
                    LogUtil.warning("Report aid failed! ReStart Push!");
                    // The channel code is 0 and the command is CMD_SWITCH_USER. It is sent only
                    // when the service and its channel manager both exist.
                    Command command = new Command();
                    command.setChannelCode(0);
                    command.setCmdCode(MPSChannel.CMD_SWITCH_USER);
                    if (mSinaPush != null && mSinaPush.getChannelManager() != null)
                        mSinaPush.getChannelManager().onChannelOperation(command);
                } finally {
                    // These are cleared before the looper quits, on success and on failure alike.
                    mIsRunning = false;
                    runner = null;
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });

        runner.setName("aid report-thread");
        runner.start();
    }
}
