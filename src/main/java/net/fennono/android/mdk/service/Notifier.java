/*
 * Builds and posts the service's notifications: the foreground notification that keeps
 * CommonService running, extra channels, and one ongoing status notification that each later
 * notify call replaces. On Android O and later, channels are registered with NotificationManager
 * before posting; on older releases channel creation is skipped. An instance can also be
 * registered with MDK under the "notifier" namespace.
 */
package net.fennono.android.mdk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.MDKConfig;
import net.fennono.android.mdk.MDKHtml;
import net.fennono.android.mdk.R;

public class Notifier extends MDKHtml {

    public static final String APP_MDK_NAMESPACE = "notifier";
    /**
     * Not final; startForeground creates this channel and ServiceManager.notifyChannel falls back
     * to it, so changing it moves both.
     */
    public static String CHANNEL_DEFAULT = "DEFAULT";

    /**
     * Mode values compared by CommonService's receiver; the constants after these two are bundle
     * keys shared with ServiceManager.
     */
    public static final String BUNDLE_CHANNEL_CREATE = "BUNDLE_CHANNEL_CREATE";
    public static final String BUNDLE_CHANNEL_NOTIFY = "BUNDLE_CHANNEL_NOTIFY";
    public static final String BUNDLE_CHANNEL_SEVERITY = "BUNDLE_CHANNEL_SEVERITY";
    public static final String BUNDLE_CHANNEL_ID = "BUNDLE_CHANNEL_ID";
    public static final String BUNDLE_CHANNEL_NAME = "BUNDLE_CHANNEL_NAME";
    public static final String BUNDLE_CHANNEL_TITLE = "BUNDLE_CHANNEL_TITLE";
    public static final String BUNDLE_CHANNEL_CONTENT = "BUNDLE_CHANNEL_CONTENT";


    private Context context ;
    /**
     * Display name of the default channel, read from app_name at construction.
     */
    private String CHANNEL_NAME;
    private NotificationCompat.Builder notificationForeBuilder;
    private Service service;

    private NotificationManager notificationManager;

    /**
     * Notification id for the foreground notification; setId only affects later startForeground
     * calls.
     */
    private int CHANNEL_IDX = 16579;
    private int ICON_SERVICE = R.drawable.ic_notification;

    public Notifier(Service service){
        this.service  = service;
        // The application context is used for system services and builders; the service itself is
        // kept for foreground calls.
        this.context = service.getApplicationContext()  ;
        this.notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        this.CHANNEL_NAME = context.getString(R.string.app_name);
    }

    /**
     * Registers a new Notifier, separate from the instance CommonService builds in onCreate.
     */
    public static void checkin(MDK mdk, Service service){
        mdk.register(Notifier.APP_MDK_NAMESPACE,new Notifier(service));
    }

    /**
     * Cancels all of this app's notifications, then takes the service out of the foreground and
     * removes its notification.
     */
    public void quit(){
        if (notificationManager!=null){
            notificationManager.cancelAll();
            service.stopForeground(true);
        }
    }

    /**
     * Cancels notifications but leaves the service in the foreground state.
     */
    public void clean(){
        if (notificationManager!=null){
            notificationManager.cancelAll();
        }
    }

    public void setIcon(int icon){
        this.ICON_SERVICE = icon;
    }

    public void setId(int id){
        this.CHANNEL_IDX = id;
    }
    /**
     * The single name serves as both channel id and display name.
     */
    public void createChannel(String channelName){
        createChannel(channelName,channelName,NotificationManager.IMPORTANCE_DEFAULT);
    }

    public void createChannel(String channelId,String channelName){
        createChannel(channelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Below Android O this does nothing, and notifications are posted without channels.
     */
    public void createChannel(String channelId,String channelName,int severity){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            if (notificationManager!=null){
                NotificationChannel channel = new NotificationChannel(channelId,channelName,severity);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void notify(String channelId,String title,String content){
        if (notificationManager!=null){
            // Null or empty title and content become "", so the builder never receives null text.
            if (TextUtils.isEmpty(title)){
                title = "";
            }
            if (TextUtils.isEmpty(content)){
                content = "";
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,channelId);
            // The suffix is added only when it is non-empty and does not start with "~"; for title
            // "Sync", suffix " - App" gives "Sync - App", while suffix "~x" gives "Sync".
            notificationBuilder.setContentTitle(title + (!TextUtils.isEmpty(MDKConfig.SRV_NOTIFICATION_TITLE_SUFFIX) && !MDKConfig.SRV_NOTIFICATION_TITLE_SUFFIX.startsWith("~") ? MDKConfig.SRV_NOTIFICATION_TITLE_SUFFIX : "") )
                    .setContentText(content)
                    .setSmallIcon(MDKConfig.SRV_NOTIFICATION_ICON_SMALL)
                    .setChannelId(channelId)
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis());
            // Every call uses id 1, so each notify replaces the previous one whatever channel it
            // names.
            notificationManager.notify(1,notificationBuilder.build());
        }
    }

    public void startForeground(){
        // On Android O and later, the default channel must exist before the foreground
        // notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_DEFAULT, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager!=null){
                notificationManager.createNotificationChannel(channel);

                notificationForeBuilder = new NotificationCompat.Builder(context, CHANNEL_DEFAULT);
                notificationForeBuilder.setSmallIcon(MDKConfig.SRV_NOTIFICATION_ICON_SMALL)
                        .setBadgeIconType(MDKConfig.SRV_NOTIFICATION_ICON_SMALL);
            }
        } else {
            // Before Android O, the builder takes no channel id.
            notificationForeBuilder = new NotificationCompat.Builder(context);
        }
        notificationForeBuilder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.mdk_service_running))
                .setSmallIcon(MDKConfig.SRV_NOTIFICATION_ICON_SMALL)
                .setWhen(System.currentTimeMillis());

        // Uses CHANNEL_IDX, so this notification stays separate from the one notify posts under id
        // 1 unless setId(1) is called.
        service.startForeground(CHANNEL_IDX, notificationForeBuilder.build());
    }
}
