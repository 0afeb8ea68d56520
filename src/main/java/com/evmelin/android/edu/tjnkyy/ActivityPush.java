/*
 * Adds periodic message polling and push-service settings on top of ActivityEntire. lanuchPolling
 * schedules Push.makeup on a Handler, first after one second and then at getPoolingInverval
 * intervals. refresh also calls makeup once right away, and cleanUp removes the pending runnable.
 * Its pcall adds get and set for the fore and dummy service settings and passes any other name to
 * ActivityEntire's pcall.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.evmelin.android.edu.tjnkyy.push.Push;

public class ActivityPush extends ActivityEntire {
    /**
     * Delays in milliseconds: 60000 between polls, and 1000 before the first poll.
     */
    public static final int POLLING_MAKEUP_MESSAGE_DEFAULT = 60000;
    public static final int POLLING_MAKEUP_MESSAGE_INIT = 1000;

    private Runnable makeupMsgRunnable;
    private Handler makeupMsgHandler;

    public ActivityPush(Activity active) {
        super(active);
    }

    //region Activity Object
    @Override
    public void setup() {
        super.setup();
    }

    @Override
    public void refresh() {
        super.refresh();
        makeup();
    }
    //endregion

    //region Polling Controller
    public void lanuchPolling() {
        // The null check makes repeated calls do nothing. The no-argument Handler binds to the
        // calling thread's Looper, so this must run on a thread that has one.
        if(makeupMsgHandler == null) {
            makeupMsgHandler = new Handler();
            makeupMsgRunnable = new Runnable() {
                @Override
                public void run() {
                    makeup();
                    // The runnable reschedules itself after each makeup, reading the interval each
                    // time, so an override of getPoolingInverval takes effect on the next cycle.
                    makeupMsgHandler.postDelayed(this, getPoolingInverval());
                }
            };
            makeupMsgHandler.postDelayed(makeupMsgRunnable, POLLING_MAKEUP_MESSAGE_INIT);
        }
    }

    public int getPoolingInverval() {
        return POLLING_MAKEUP_MESSAGE_DEFAULT;
    }
    //endregion

    //region Push
    private void makeup() {
        Push.makeup(context);
    }
    //endregion

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Removing the pending runnable stops the loop. makeupMsgHandler stays non-null, so a
        // later lanuchPolling call does not start polling again.
        if(makeupMsgHandler != null && makeupMsgRunnable != null) {
            makeupMsgHandler.removeCallbacks(makeupMsgRunnable);
        }
    }

    public static void main(String[] args){
    }

    //region Entire Push Controller
    @Override
    protected String pcall(String pFunc, String... p) {
        String returnVal = "";
        boolean debug = true;

        String func = pFunc.toLowerCase();
        if(!TextUtils.isEmpty(func)) {
            if(func.equals("setforeservice") && p.length >= 1) {
                Push.setForeService(appConfig, context, p[0]);
            } else if(func.equals("getforeservice")) {
                returnVal = Push.getForeService(appConfig);
            } else if(func.equals("setdummyservice") && p.length >= 1) {
                Push.setDummyService(appConfig, p[0]);
            } else if(func.equals("getdummyservice")) {
                returnVal = Push.getDummyService(appConfig);
            } else {
                // Names not handled here go to ActivityEntire's pcall, which returns the result
                // and logs it.
                debug = false;
            }
        }

        if(debug)
            super.pcallDebug(func, returnVal, p);
        else
            returnVal = super.pcall(func, p);
        return returnVal;
    }
    //endregion
}
