/*
 * Registers the device with the push server on a background thread to obtain a gdid, then hands it
 * to the push service as a ChannelManager.CMD_GET_GDID command. The constructor captures the
 * context, preferences, device key and app id, and request() starts the one prepared thread. The
 * thread posts a fixed parameter set and sleeps longer after each failure. After the tenth
 * failure, or on any other exception, it asks the service to run MPSChannel.CMD_SWITCH_USER
 * instead.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.push.channel.ChannelManager;
import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.Result;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.UUID;

public class GdidRegister {
	private final static String mUrl = PushConstant.REGISTER_URL;

	private static final int MAX_RETRY_TIMES = 10;
	private static final long INTERVAL = 10 * 1000L;
	private static final long MAX_INTERVAL = 600 * 1000L;
	private Context mContext;
	private PreferenceUtil mPref;

	private String device_key;
	private String appid;

	/**
	 * A Thread can be started only once, so request() may be called at most once per instance; a
	 * second call throws IllegalThreadStateException.
	 */
	private Thread runner = new Thread(new Runnable() {
		// Also sets the sleep length, and it has already been incremented when getSleepTime reads
		// it.
		int mRetryTimes = 0;

		@Override
		public void run() {
			try {
				LogUtil.debug("RegisterGdid Start");
				Bundle params = new Bundle();
				params.putString("app_id", appid);
				params.putString("device_serial", mPref.getDeviceSerial());
				params.putString("mac", mPref.getDevice_Mac());
				// The bundle is built once before the loop, so every retry resends this random txt
				// value and the same preference snapshot.
				params.putString("txt", UUID.randomUUID().toString());
				params.putString("device_key", device_key);
				params.putString("can_push", String.valueOf(mPref.getCanPushFlag()));

				params.putString("lang", mPref.getLang());
				params.putString("ua", mPref.getClient_ua());
				// mRetryTimes only advances in the catch blocks; a null parse result is thrown as a
				// parse failure, so each failure costs one retry.
				while (mRetryTimes < MAX_RETRY_TIMES) {
					LogUtil.debug("RegisterGdid mRetryTimes :" + mRetryTimes);
					try {
						String response = HttpManager.post(mUrl, params, mContext);
						ResponseDataParser.checkResponse(response);
						Result result = ResponseDataParser.parseResult(response);
						LogUtil.debug("RegisterGdid result: " + result);
						if (result != null) {
							String gdid = result.getData();
							PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_REGISTER_GDID_SUCCESS),
									gdid);
							// 比较新旧gdid，并把新gdid交给服务处理
							if (mPref.getGdid().equals(gdid)) {
								LogUtil.warning("gdid not changed!");
							} else {
								LogUtil.warning("gdid changed!");
							}
							// Sent whether or not the gdid changed; the comparison above only
							// picks the log message.
							Intent intent = new Intent(mPref.getServiceAction());
							intent.putExtra("key.command.channel", mPref.getPushChannelType());
							intent.putExtra("key.command", ChannelManager.CMD_GET_GDID);
							intent.putExtra("key.command.param", gdid);
							mContext.startService(intent);
							return;
						} else {
							throw new PushParseException("RegisterGdid result null");
						}
					} catch (IOException e) {
						// The tenth failure makes the count 10, which skips the log and rethrows
						// to the outer catch; the other two handlers work the same way.
						if (++mRetryTimes < MAX_RETRY_TIMES) {
							PushLogMgr.getInstance(mContext).writeIOExLog(e, PushConstant.REGISTER_URL);
							LogUtil.error("get gdid err", e);
						} else {
							throw e;
						}
					} catch (PushParseException e) {
						if (++mRetryTimes < MAX_RETRY_TIMES) {
							PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
									GdidRegister.class.getName(), "RegisterGdid", e.toString());
							LogUtil.error("get gdid err", e);
						} else {
							throw e;
						}
					} catch (PushApiException e) {
						if (++mRetryTimes < MAX_RETRY_TIMES) {
							PushLogMgr.getInstance(mContext).writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
									GdidRegister.class.getName(), "RegisterGdid", e.toString());
							LogUtil.error("get gdid err", e);
						} else {
							throw e;
						}
					}
					Thread.sleep(getSleepTime());
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.warning("Gdid Register failed! ReStart Push!");
				
				Intent intent = new Intent(mPref.getServiceAction());
				intent.putExtra("key.command.channel", mPref.getPushChannelType());
				intent.putExtra("key.command", MPSChannel.CMD_SWITCH_USER);
				mContext.startService(intent);
			}
		}

		// 指数退避，最长不超过MAX_INTERVAL
		private long getSleepTime() {
			// Worked values: counts 1 to 5 give 20, 40, 80, 160 and 320 s, so the first wait is 20
			// s; from 6 on, the raw 640 s or more is capped to 600 s.
			long sleepTime = (long) (INTERVAL * Math.pow(2, mRetryTimes));

			if (sleepTime > MAX_INTERVAL) {
				sleepTime = MAX_INTERVAL;
			}

			return sleepTime;
		}

	});

	public GdidRegister(Context context, String deviceKey, String appid) {
		mContext = context;
		mPref = PreferenceUtil.getInstance(context);
		this.device_key = deviceKey;
		this.appid = appid;
	}

	public void request() {

		runner.setName("RegisterGdid thread");
		runner.start();
	}

}
