/*
 * Receives events from a push SDK message service and logs them: bind results, data packets and
 * aid values. A helper wraps a value in a bundle tagged with engine "SN" and passes it to
 * Push.notifyService, using the same keys PushService acts on.
 */
package com.evmelin.android.edu.tjnkyy.push;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.push.model.ActionResult;
import com.sina.push.receiver.PushMsgRecvService;
import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.PushDataPacket;

public class SinaMsgRecvService extends PushMsgRecvService {

  private final String LOG_TAG = Push.APP_LOG_TAG;
  private String messageService;

  @Override
  public void onActionResult(IEvent<?> pEvent) {
    // 1: bind result
    if (pEvent.getType() == 1) {
      final ActionResult result = (ActionResult) pEvent.getPayload();
      Log.d(LOG_TAG, "onBind:" + result);
      // Result code 1 marks a successful bind; nothing further is done.
      if (result.getResultCode() == 1) {
        // Bind successful
      }
    }
  }

  @Override
  public void onPush(IEvent<?> event) {
    try {
      // Type 1002 carries a PushDataPacket and type 1005 an aid string; any other type is just
      // logged. A failed cast is caught below.
      switch (event.getType()) {
        case 1002:
          PushDataPacket packet = (PushDataPacket) event.getPayload();
          Log.d(LOG_TAG, "onMessage: [appid=" + packet.getAppID() + ",msgID=" + packet.getMsgID()
                  + ",srcJson=" + packet.getSrcJson());

          break;
        case 1005:
          String aid = (String) event.getPayload();
          Log.d(LOG_TAG, "onAid: " + aid);
          break;
        default:
          Log.d(LOG_TAG, "onPush: Got unkown type=" + event.getType() + " payload="
                  + event.getPayload());
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void broadcast(Context ctx, String name, String content) {
    Bundle b = new Bundle();
    b.putString(name, content);
    b.putString("STRING_ENGINE", "SN");
    Push.notifyService(ctx.getApplicationContext(), b);
  }
}
