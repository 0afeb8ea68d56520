/*
 * Reads a push packet from the "key.packet" extra of a broadcast, the extra
 * NotificationWithImageProcess attaches, and runs DialogProcess for it on a new thread.
 */
package com.sina.push.packetprocess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sina.push.response.PushDataPacket;

public class ShowDialogBroadcastReceiver extends BroadcastReceiver {
    public static final String KEY_PACKET = "key.packet";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            final PushDataPacket packet = intent.getParcelableExtra(KEY_PACKET);
            // A broadcast without the extra gives null, and nothing happens.
            if (packet != null) {
                // A separate thread with its own Looper runs the dialog; loop() blocks that thread
                // until the looper is quit, which lets onReceive return at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Looper.prepare();
                            DialogProcess process = new DialogProcess(context, packet);
                            process.onPreExecute();
                            process.onExecute();
                            process.onPostExecute();
                            Looper.loop();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
