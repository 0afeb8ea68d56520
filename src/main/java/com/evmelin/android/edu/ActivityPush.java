package com.evmelin.android.edu;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Adds push-message polling and push settings calls from JavaScript on top of ActivityEntire.
 */
public class ActivityPush extends ActivityEntire{

	// Polling message
	private android.os.Handler makeupMsgHandler;
	private Runnable makeupMsgRunnable;
	public static final int POLLING_MAKEUP_MESSAGE_INIT = 1000;  // initial delay before the first server polling
	public static final int POLLING_MAKEUP_MESSAGE_DEFAULT = 60000;  // server polling interval (default: 60sec)

	public ActivityPush(Activity _activity) {
		super(_activity);
	}

	/*
	 * after the webview loaded, jsInterface will be bound to js object
	 * should use pcall to interact with js
	 */
	@Override
	public void setup() {
		super.setup();
	}

	@Override
	public void refresh() {
		super.refresh();
		// Every refresh also checks for push messages right away, separately from the polling
		// timer.
		makeup();
	}

	/**
	 * Starts polling only once per instance. The first check runs after
	 * POLLING_MAKEUP_MESSAGE_INIT ms, then it repeats every getPoolingInverval() ms.
	 */
	public void lanuchPolling() {
		if (makeupMsgHandler == null){
			makeupMsgHandler = new android.os.Handler();
			makeupMsgRunnable = new Runnable() {
				@Override
				public void run() {
					makeup();
					// The runnable posts itself again after each run. removeCallbacks in cleanUp
					// is the only thing that stops it.
					makeupMsgHandler.postDelayed(this, getPoolingInverval());
				}
			};

			makeupMsgHandler.postDelayed(makeupMsgRunnable, POLLING_MAKEUP_MESSAGE_INIT);
		}
	}

	private void makeup(){
		com.evmelin.android.edu.push.Push.check(context);
		com.evmelin.android.edu.push.Push.makeup(context);
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		// Stop message polling
		if (makeupMsgHandler != null && makeupMsgRunnable !=null) {
			makeupMsgHandler.removeCallbacks(makeupMsgRunnable);
		}
	}

	/*
	 * for javascript call
	 * if valid function call, update method name and return parameter save to general pcall
	 */
	@Override
	protected String pcall(String method, String... param) {
		String result = "";
		method = method.toLowerCase();
		boolean valid = true;

		if (!TextUtils.isEmpty(method)) {
			// default web methods is implement in ActivityWebview
			if (method.equals("setforeservice") && param.length >= 1) {
				com.evmelin.android.edu.push.Push.setForeService(appConfig, context, param[0]);

			}else if (method.equals("getforeservice")) {
				result = com.evmelin.android.edu.push.Push.getForeService(appConfig);

			}else if (method.equals("setpushtag") && param.length >= 1) {
				com.evmelin.android.edu.push.Push.setPushTag(appConfig, param[0]);

			}else if (method.equals("setdummyservice") && param.length >= 1) {
				com.evmelin.android.edu.push.Push.setDummyService(appConfig, param[0]);

			}else if (method.equals("getdummyservice")) {
				result = com.evmelin.android.edu.push.Push.getDummyService(appConfig);

			}else{
				valid = false;
			}
		}
		if (valid) {
			super.pcallDebug(method, result, param);
		} else {
			result = super.pcall(method, param);
		}
		return result;
	}

	public static void main(String[] args) {
	}

	/**
	 * Subclasses can override this to change the polling interval. The default is 60000 ms.
	 */
	public int getPoolingInverval(){
		return POLLING_MAKEUP_MESSAGE_DEFAULT;
	}
}
