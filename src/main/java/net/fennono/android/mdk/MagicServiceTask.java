/*
 * Runs a repeating background tick for a service lifecycle. onCreate builds a Handler and a
 * Runnable that logs once and then reposts itself every bgInterval milliseconds, starting straight
 * away. onDestroy removes any pending post so the loop stops, and onStart does nothing.
 */
package net.fennono.android.mdk;

import android.content.Context;
import android.os.Handler;

import net.fennono.android.mdk.service.IServiceTask;

public class MagicServiceTask implements IServiceTask {

	private Handler bgHandler;
	/**
	 * Delay between ticks in milliseconds, so 16000 gives one log line every 16 seconds.
	 */
	private final int bgInterval = 16000;
    private Runnable bgRunnable;
	Context context;

	public MagicServiceTask(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate() {
		MDKConfig.debug(this.getClass().getSimpleName(), "onCreate...");
		// handler for the repeating task
		this.bgHandler = new Handler();
		// define the call, which reschedules itself
		this.bgRunnable = new Runnable() {
			@Override
			public void run() {
				MDKConfig.debug(this.getClass().getSimpleName(), "16sec@runnable...");
				// Each run posts itself again, so the loop only ends when onDestroy removes the
				// callback.
				MagicServiceTask.this.bgHandler.postDelayed(bgRunnable, bgInterval);
			}
		};
		// start
		this.bgHandler.post(bgRunnable);
	}

	@Override
	public void onDestroy() {
		MDKConfig.debug(this.getClass().getSimpleName(), "onDestroy...");
		// make sure the repeating task has stopped
		if (this.bgHandler != null && this.bgRunnable != null) {
			this.bgHandler.removeCallbacks(this.bgRunnable);
		}
	}

	@Override
	public void onStart() {
	}

}
