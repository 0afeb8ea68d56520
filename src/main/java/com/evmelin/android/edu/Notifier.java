/*
 * Posts and maintains the notifications of a running Service. There is one ongoing foreground
 * notification that shows the signed-in user, plus one alert per message built from a JSON-like
 * payload. notifyFore builds the foreground notification and starts the service in the foreground
 * on the first call; later calls only re-post it when the text changes. enfore(false) drops the
 * builder so the next notifyFore starts over. notifyMessage limits sound and vibration through the
 * shared lastSound timestamp, and it and the clear methods push a count to a launcher badge
 * provider that is switched off for the object's life after its first failure.
 */
package com.evmelin.android.edu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.push.Push;

public class Notifier {
    private final int ICON_MESSAGE    = R.drawable.ic_message;
    private final int ICON_SERVICE    = R.drawable.ic_message;
    /**
     * The foreground notification always uses IDX_SERVICE_ID. Every aggregated message uses
     * IDX_MESSAGE_ID, so each aggregated message replaces the one before it.
     */
    private final int IDX_SERVICE_ID  = 6579;
    private final int IDX_MESSAGE_ID  = 6589;

    //minimum gap between two sound/vibration alerts of message notifications
    private final long INTERVAL_SOUND = 8000;
    private NotificationManager  notificationManager;
    private NotificationCompat.Builder  foreNotificationBuilder;
    private Context              context;
    private Service              service;
    private String               foreNotificationContent = "";
    /**
     * Starting at 0 means the first message may always alert, because the current epoch time is
     * far above INTERVAL_SOUND.
     */
    private long                 lastSound = 0;
    /**
     * Holds the notification id used by the most recent notifyMessage call.
     */
    private int                  lastMsgId = -1; 
    /**
     * Once set to false by a failed badge call, nothing in this class sets it back to true.
     */
    private boolean supportHuaweiBadge = true;

    public Notifier (Context ctx, Service svc) {
        context = ctx;
        service = svc;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asks the launcher's badge content provider, through ContentResolver.call with method
     * "change_badge", to show count on the app's WelcomeActivity icon. Any exception, such as the
     * provider being absent on the device, is logged and turns off every later attempt.
     */
    public void setHuaweiBadge(int count) {
        Log.d(Config.APP_LOG_TAG, "[Notifier:setHuaweiBadge] supportHuaweiBadge=" + supportHuaweiBadge);
        if (supportHuaweiBadge) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("package",
                "com.evmelin.android.edu." + "TJNKYY".toLowerCase());
                bundle.putString("class",   "com.evmelin.android.edu.WelcomeActivity");
                bundle.putInt("badgenumber", count);
                context.getContentResolver().call(
                        Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, bundle);
            } catch(Exception ex) {
                ex.printStackTrace();
                supportHuaweiBadge = false;
            }
        }
    }
    
    /**
     * Cancels every notification of this app and also takes the service out of the foreground
     * state. foreNotificationBuilder is kept, so a later notifyFore treats the foreground
     * notification as existing and only calls notify. The badge is reset to 0 even when the
     * manager is null.
     */
    public void clearUp() {
        if (notificationManager!=null) {
            notificationManager.cancelAll();
            service.stopForeground(true);
        }
        setHuaweiBadge(0);
    }
    
    /**
     * Like clearUp but leaves the service in the foreground state.
     */
    public void clear() {
        if (notificationManager!=null) {
            notificationManager.cancelAll();
        }
        setHuaweiBadge(0);
    }

    /**
     * With false, only acts when a foreground notification was built. Nulling the builder makes
     * the next notifyFore create the channel again and call startForeground again.
     */
    public void enfore(boolean enactive) {
        if (enactive) Push.hello(context);
        else if (foreNotificationBuilder!=null) {
            service.stopForeground(true);
            foreNotificationBuilder = null;
        }
    }
    
    //Foreground Notification
    public void notifyFore(String name) {
        // True on the very first call and again after enfore(false) has cleared the builder.
        boolean create = foreNotificationBuilder==null;
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bind = new Bundle();
        // Marks the launch of MainActivity as coming from the foreground notification.
        bind.putString("B_N_FORE", "TRUE");
        intent.putExtras(bind);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        String orgName = context.getString(R.string.app_name);
        if (create) {
            // Channels exist only from API 26. This one is low importance, with no lights,
            // vibration or badge, so the persistent notification stays quiet. Creating a channel
            // that already exists with the same id does not replace its settings.
            if (Build.VERSION.SDK_INT>=26) {
                String channelId = ActivityResource.class.getPackage().getName()+".foreservice";
                NotificationChannel oChannel = new NotificationChannel(
                        channelId, context.getString(R.string.app_shortname),
                        NotificationManager.IMPORTANCE_LOW);
                oChannel.setDescription(context.getString(R.string.app_name));
                oChannel.enableLights(false);
                oChannel.enableVibration(false);
                oChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(oChannel);
                foreNotificationBuilder = new NotificationCompat.Builder(context, channelId);
                foreNotificationBuilder.setBadgeIconType(ICON_SERVICE);
            } else {
                foreNotificationBuilder = new NotificationCompat.Builder(context);
            }
            foreNotificationBuilder
                .setContentTitle(orgName)
                .setSmallIcon(ICON_SERVICE)
                .setWhen(System.currentTimeMillis());
        }
        String foreContent = null;
        // A null or empty name shows the login prompt; otherwise the text is the current-user
        // label followed by the name.
        if (TextUtils.isEmpty(name)) 
            foreContent = context.getString(R.string.notifi_login_first);
        else {
            foreContent = context.getString(R.string.notifi_current_user) + name;
        }
        foreNotificationBuilder.setContentText(foreContent)
                               .setContentIntent(pendingIntent);
        Notification foregroundNotification = foreNotificationBuilder.build();
        // The create path does not record foreNotificationContent, so the first later call
        // compares against the initial empty string and re-posts. After that the notification is
        // re-posted only when the text differs ignoring case, so "User: Ann" followed by "user:
        // ann" posts nothing.
        if (create) {
            service.startForeground(IDX_SERVICE_ID, foregroundNotification);
        } else if (notificationManager!=null && 
                   !foreContent.equalsIgnoreCase(foreNotificationContent)) {
            foreNotificationContent = foreContent;
            notificationManager.notify(IDX_SERVICE_ID, foregroundNotification);
        }        
    }
    
    //core one
    public void notifyMessage(int idxOfMessage, String mid, String message,
                              String packageName, String entryClass,
                              boolean useSound, boolean useVibrate, 
                              boolean aggregated) {
        // Aggregation collapses all messages into the single shared slot, and this id also becomes
        // the PendingIntent request code below.
        if (aggregated) idxOfMessage = IDX_MESSAGE_ID;
        Intent intent = null;
        // Falls back to MainActivity when either target is null or both are "*". Otherwise it
        // launches packageName + "." + entryClass as a launcher activity, so "com.x" and "Home"
        // give "com.x.Home".
        if (packageName==null || 
            entryClass==null  || (packageName.equals("*") && entryClass.equals("*"))) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent = new Intent(Intent.ACTION_MAIN,null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName(packageName,
                    packageName + "." + entryClass);
            intent.setComponent(cn);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
        //add for HTML
        String text = Html.fromHtml(message).toString();
        // The fields are read from the HTML-stripped text. The title comes from "name" or falls
        // back to a default resource. The body comes from "title", then "content", then the whole
        // stripped text, and finally a default body when that is empty.
        String theType = Helper.getJSONString(text, "type");
        String theId = Helper.getJSONString(text, "id");
        String theTitle = Helper.getJSONString(text, "name");
        if (TextUtils.isEmpty(theTitle)) 
            theTitle = context.getString(R.string.notifi_content_title);
        String theMessage = Helper.getJSONString(text, "title");
        if (TextUtils.isEmpty(theMessage)) {
            theMessage = Helper.getJSONString(text, "content");
        }
        if (!TextUtils.isEmpty(theMessage)) text=theMessage;
        if (TextUtils.isEmpty(text)) 
            text = context.getString(R.string.notifi_content_body);
        // Clears the backstack if your Activity uses singleTask launch mode
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Bundle bind = new Bundle();
        long when = System.currentTimeMillis();
        // The opened activity gets the raw message and mid together with the parsed type and id.
        bind.putString("B_N_MSG", message);
        bind.putString("B_N_MID", mid);
        bind.putString("B_N_TYPE", theType);
        bind.putString("B_N_MSGID", theId);
        intent.putExtras(bind);
        // Using the notification id as request code gives distinct messages distinct
        // PendingIntents. A repeated id, including every aggregated message, overwrites the
        // extras, so a tap opens the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, idxOfMessage, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = null;
        // Only messages with both sound and vibration go to the high-importance channel. Any other
        // mix, for example sound without vibration, uses the ".dummy" low-importance channel. On
        // API 26 and later, the channel's importance controls whether the alert is audible.
        if (Build.VERSION.SDK_INT>=26) {
            String CHANNEL_ID = "com.evmelin.android.edu." + "TJNKYY".toLowerCase() + ".default";
            String CHANNEL_NAME = context.getString(R.string.notifi_priority_default);
            int CHANNEL_IMPORT = NotificationManager.IMPORTANCE_HIGH;
            if (!(useSound && useVibrate) ) {
                CHANNEL_ID    += ".dummy";
                CHANNEL_NAME   = context.getString(R.string.notifi_priority_low);
                CHANNEL_IMPORT = NotificationManager.IMPORTANCE_LOW;
            }
            NotificationChannel oChannel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORT);
            oChannel.enableLights(true);
            oChannel.setShowBadge(true);
            oChannel.setDescription(context.getString(R.string.app_name));
            notificationManager.createNotificationChannel(oChannel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setBadgeIconType(ICON_MESSAGE);
            // The badge count on the channel notification is always set to 1, whatever the number
            // of pending messages.
            builder.setNumber(1);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        Notification messageNotification = builder
            .setSmallIcon(ICON_MESSAGE)
            .setContentTitle(theTitle)
            .setContentText(text)
            .setWhen(when)
            .setContentIntent(pendingIntent)
            .build();
        // Assigning, rather than OR-ing, resets defaults to lights only, so sound and vibration
        // come only from the interval check below.
        messageNotification.defaults = Notification.DEFAULT_LIGHTS;
        // sound and vibration at most once per INTERVAL_SOUND
        Long current = System.currentTimeMillis();
        // Example: with lastSound=100000, a message at 107000 (difference 7000) stays silent and
        // leaves lastSound unchanged, while one at 108001 may alert and moves lastSound. The
        // timestamp moves even when both flags are false.
        if (current-lastSound>INTERVAL_SOUND) {
            if (useSound) {
                messageNotification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (useVibrate) {
                messageNotification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            lastSound = current;
        }
        // Clear the notification when the notification is clicked  
        messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        lastMsgId = idxOfMessage;
        // Posting with an id that already exists replaces that notification instead of adding one.
        notificationManager.notify(idxOfMessage, messageNotification);
        //Huawei
        setHuaweiBadge(1);
    }
}
