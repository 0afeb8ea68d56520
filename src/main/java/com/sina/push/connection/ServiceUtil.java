/*
 * Starts the push service after a random delay of one to three seconds, passing a command code in
 * the "key.command" extra. The intent uses the service action stored in preferences. Two entry
 * points send the connectivity-changed or screen-on command, and both do so only while the push
 * service is enabled.
 */
package com.sina.push.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sina.push.channel.ChannelManager;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class ServiceUtil {

    /**
     * new Handler() binds to the looper of the thread that first loads this class, so that thread
     * must have a looper; every delayed start then runs on it.
     */
    private static Handler mHandler = new Handler();

    /**
     * An empty or null stored action skips the start. A failure while starting is printed and
     * swallowed, so callers never see it.
     */
    public static void startServiceDelayed( final Context context,final int actioncode) {
        mHandler.postDelayed(new Runnable(){
            public void run(){
                
               try {
                    PreferenceUtil pref = PreferenceUtil.getInstance(context);
                    String action = pref.getServiceAction();
                    if (action != null && !action.equals("")) {
                        Intent intent = new Intent(action);
                        intent.putExtra("key.command", actioncode);
                        context.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, getRandomTime());
    }
       
    private static long getRandomTime() {
        // Math.random is in [0, 1), so the delay ranges from 1000 ms up to just under 3000 ms. The
        // cast truncates toward zero.
        double delay = 1000 + Math.random() * 2 * 1000;
        LogUtil.verbose("Network changed, start service and ckeck socket after: " + (long) delay + "ms");
        return (long) delay;
    }

    public static void checkSocketConnection(final Context context) {
        PreferenceUtil pref = PreferenceUtil.getInstance(context);
        if (pref.isPushServiceEnabled())
            startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED);
    }

    public static void checkSocketConnectionWhenScreenOn(final Context context) {
        PreferenceUtil pref = PreferenceUtil.getInstance(context);
        if (pref.isPushServiceEnabled())
            startServiceDelayed(context, MPSChannel.CMD_SCREEN_ON);
    }
}
