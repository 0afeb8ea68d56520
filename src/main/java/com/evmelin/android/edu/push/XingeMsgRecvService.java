/*
 * Receives callbacks from the XG push SDK and forwards two of them to the push service as bundles
 * tagged with engine XG: a successful registration token under STRING_UID and a pass-through
 * message's content under STRING_MSG. The other callbacks have empty bodies.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class XingeMsgRecvService extends XGPushBaseReceiver {
	private final String LOG_TAG = Push.APP_LOG_TAG;

	// 透传消息
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Log.d(LOG_TAG, "onTextMessage: " + message.toString());

		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// The custom key-value content is only parsed and logged; the forwarded message is the
		// plain content, and a parse error does not stop forwarding.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.d(LOG_TAG, "get custom value:" + value);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		broadcast(context, "STRING_MSG", message.getContent());
	}

	// 通知点击回调
	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
	}

	// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
	}

	// 反注册
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
	}

	// 设置tag
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
	}

	// 删除tag
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
	}

	private String messageService;

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		if (context == null || message == null) { return; }

		// A zero error code means success; the token becomes the uid that PushService prefixes
		// with XG before binding and registering it.
		if (errorCode == 0) {
			String text = message.getToken();

			Log.d(LOG_TAG, "onBind(XG PUSH): Success " + text);

			broadcast(context, "STRING_UID", text);
		}
		else {
			Log.d(LOG_TAG, "onBind(XG PUSH): Fail");
		}
	}

	/**
	 * Each forwarded bundle carries STRING_ENGINE set to XG, which PushService reads to choose the
	 * engine and to build uids.
	 */
	private void broadcast(Context context, String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		bundle.putString("STRING_ENGINE", "XG");

		Push.notifyService(context.getApplicationContext(), bundle);
	}
}
