/*
 * Counts screen-off events to decide a stand-by state, and reads the current screen state from the
 * system PowerManager.
 */
package com.sina.push.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * <strong>Stand-By模式</strong>
 *
 */
public class ScreenManager {
    
    private static ScreenManager instance;
    public static synchronized ScreenManager getInstance(Context context) {
	if (instance == null) {
	    instance = new ScreenManager(context);
	}
	return instance;
    }
    
    private PowerManager powerManager = null;
    private static final int StandByStateAnchor = 2;
    private int screenOff_Counter = 0;
    
    private ScreenManager(Context context) {
	powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    }
    
    public void increaseScreenOffCounter() {
	screenOff_Counter++;
    }
    
    public void clearScreenOffCounter() {
	screenOff_Counter = 0;
    }
    
    /**
     * True only after more than two increments, that is, from the third screen-off since the last
     * clear.
     */
    public boolean isStandByState() {
	return screenOff_Counter > StandByStateAnchor;
    }
    
    public boolean isScreenOn() {
	// Reports the screen as off when no PowerManager was obtained.
	return powerManager == null ? false : powerManager.isScreenOn();
    }
}
