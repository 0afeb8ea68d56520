package com.evmelin.android.edu.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * Swallows repeated clicks of one button: after an accepted click, canClick says no for 1000 ms.
 */
public class ButtonTicker {
    private static final long TICK_INTERVAL = 1000;

    /**
     * Starts a full interval back so the very first click is accepted even when elapsedRealtime is
     * still below 1000.
     */
    private long lastClick = -TICK_INTERVAL;

    /**
     * button may be null (a layout without it); the ticker does not need it.
     */
    public ButtonTicker(View button) {
    }

    public boolean canClick() {
        // elapsedRealtime is monotonic, so changing the wall clock cannot block or unblock clicks.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < TICK_INTERVAL) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
