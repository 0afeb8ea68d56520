/*
 * Runs each incoming push packet as its own task on a cached thread pool. The task gives its
 * thread a Looper, runs the handler's three steps in order and logs the elapsed time in
 * milliseconds.
 */
package com.sina.push.packetprocess;

import android.os.Looper;

import com.sina.push.response.PushDataPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushPacketProcessManager {

    private SinaPushService mService;
    private ExecutorService mExecutor;

    public PushPacketProcessManager(SinaPushService service) {
        this.mService = service;
        mExecutor = Executors.newCachedThreadPool();
    }

    public void addPushEvent(final PushDataPacket packet) {
        try {
            // This first create only tests whether the display code has a handler; the task builds
            // its own instance on the worker thread. A display value that fails to parse is caught
            // below.
            if (PacketProcessFactory.create(mService, packet) != null) {
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Prepared before the handler runs, so handler code that needs a Looper on
                        // the current thread can use this one.
                        Looper.prepare();
                        APacketProcess process = PacketProcessFactory.create(mService, packet);
                        if (process != null) {
                            long start = System.currentTimeMillis();
                            process.onPreExecute();
                            process.onExecute();
                            process.onPostExecute();
                            long cost = System.currentTimeMillis() - start;
                            LogUtil.verbose("Push:[sdk handle=" + cost + "]");
                        }
                        // a dialog quits the looper when it is dismissed; nothing else waits on it
                        if (!(process instanceof DialogProcess)) {
                            // Quitting before loop() makes loop() return once the messages already
                            // queued are handled, which frees the pooled thread.
                            Looper.myLooper().quitSafely();
                        }
                        Looper.loop();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
}
