/*
 * Receives Xiaomi push callbacks and relays them to the push service as Bundles tagged with engine
 * MI. Pass-through message content goes under STRING_MSG, and a successful register result sends
 * its first command argument under STRING_UID. Notification and other command callbacks do
 * nothing.
 */
package com.evmelin.android.edu.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiMsgRecvService extends PushMessageReceiver {
    private final String LOG_TAG = Push.APP_LOG_TAG;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String content = message.getContent();
        Log.d(LOG_TAG, "onMIMessage: " + content);
        // Empty or null content is skipped, so no empty message reaches the service.
        if (!TextUtils.isEmpty(content)) {
            this.broadcast(context, "STRING_MSG", message.getContent());
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The registration id is taken as the first command argument; a null or empty argument
        // list gives null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null );
        if ("register".equals(command)) {
            // Only result code 0 counts as success; any other code is logged and nothing is sent.
            if (message.getResultCode() == 0L) {
                Log.d(LOG_TAG, "onBind(MI PUSH): Success " + cmdArg1);
                this.broadcast(context, "STRING_UID", cmdArg1);
            } else {
                Log.d(LOG_TAG, "onBind(MI PUSH): Fail");
            }
        }
    }

    private void broadcast(Context context, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        bundle.putString("STRING_ENGINE", "MI");
        Push.notifyService(context.getApplicationContext(), bundle);
    }
}
