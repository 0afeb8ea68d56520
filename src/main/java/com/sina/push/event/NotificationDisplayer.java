/*
 * Posts a push message as a self-cancelling status-bar notification with sound and lights. onSetup
 * picks the notification ID from the packet, and showMessage builds and posts the notification
 * with the title, content and icon prepared by BaseDisplayer.
 */
package com.sina.push.event;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.PushDataPacket;

public class NotificationDisplayer extends BaseDisplayer
{

    private Notification mNotification;

    private NotificationManager mNotificationManager;

    private int mNotificationId;

    public NotificationDisplayer(Context context)
    {
        super(context);
    }

    @Override
    protected void onSetup(PushDataPacket data)
    {
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int appID = data.getAppID();
        Bundle bundle = data.getExtra();
		// The extra bundle must not be null, since getString is called on it directly.
		String msgType = bundle.getString("_type");

        // The ID is the decimal app ID with the _type text appended: app ID 1001 with type "3"
        // gives 10013, and without a type the app ID alone is used. A later message with the same
        // app and type replaces the earlier notification. The joined text must parse as an int, or
        // Integer.valueOf throws.
        if (msgType != null && msgType.length() > 0) {
            mNotificationId = Integer.valueOf(String.valueOf(appID) + msgType);
        } else {
            mNotificationId = Integer.valueOf(appID);
        }
    }

    @Override
    protected void onClear()
    {
        mNotificationManager = null;
        mNotification = null;
        mNotificationId = 0;
    }

    @Override
    protected void showMessage(Intent intent)
    {
        long when = System.currentTimeMillis();
        mNotification = new Notification(mIconResId, mContent, when);
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // The LED blinks green, on for 2000 ms and off for 3000 ms.
        mNotification.ledARGB = 0xff00ff00;
        mNotification.ledOffMS = 3000;
        mNotification.ledOnMS = 2000;
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // The notification ID doubles as the request code, so each app and type pair has its own
        // pending intent. FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_ONE_SHOT lets it fire
        // once.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, mNotificationId,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(mContext, mTitle, mContent,
                contentIntent);
        mNotificationManager.notify(mNotificationId, mNotification);
    }
}
