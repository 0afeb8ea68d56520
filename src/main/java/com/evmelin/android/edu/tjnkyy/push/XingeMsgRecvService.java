/*
 * Receives push SDK callbacks and forwards two of them to the push service, both tagged with
 * engine "XG". A successful registration sends its token under "STRING_UID", and each text message
 * sends its content under "STRING_MSG". PushService then binds "XG" plus the token as the uid, and
 * expects message content in "id:app" form. The remaining callbacks do nothing.
 */
package com.evmelin.android.edu.tjnkyy.push;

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
  private String messageService;

  @Override
  public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
    if (context == null || message == null) {
      return;
    }
    String text = "onBind(XG PUSH): ";
    // Error code 0 means success. Failures are only logged, and nothing is forwarded.
    if (errorCode == 0) {
      text += "Success " + message.getToken();
      Log.d(LOG_TAG, text);
      broadcast(context, "STRING_UID", message.getToken());
    } else {
      text += "Fail";
      Log.d(LOG_TAG, text);
    }
  }

  @Override
  public void onTextMessage(Context context, XGPushTextMessage message) {
    // 获取自定义key-value
    Log.d(LOG_TAG, "onTextMessage: " + message.toString());
    String customContent = message.getCustomContent();
    // The custom "key" value is only logged, and parse errors are caught. The content is forwarded
    // whether or not the custom part parsed.
    if (customContent != null && customContent.length() != 0) {
      try {
        JSONObject obj = new JSONObject(customContent);
        if (!obj.isNull("key")) {
          String value = obj.getString("key");
          Log.d(LOG_TAG, "get custom value:" + value);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    broadcast(context, "STRING_MSG", message.getContent());
  }

  @Override
  public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
  }

  @Override
  public void onDeleteTagResult(Context context, int errorCode, String tagName) {
  }

  @Override
  public void onSetTagResult(Context context, int errorCode, String tagName) {
  }

  @Override
  public void onUnregisterResult(Context context, int errorCode) {
  }

  @Override
  public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
  }

  /**
   * STRING_ENGINE tells PushService which engine sent the bundle. For messages, PushService passes
   * it to retrievePush when the bundle has no inline payload.
   */
  private void broadcast(Context ctx, String name, String content) {
    Bundle b = new Bundle();
    b.putString(name, content);
    b.putString("STRING_ENGINE", "XG");
    Push.notifyService(ctx.getApplicationContext(), b);
  }

}
