/*
 * A sticky Android service that runs in the foreground, forwards its lifecycle to the tasks
 * registered with ServiceManager, and accepts channel-creation and notification requests by
 * broadcast. onCreate registers the receiver, runs each task's onCreate, posts the foreground
 * notification through Notifier, and schedules a repeating wakeup alarm that sends a start to this
 * same service. onStartCommand runs each task's onStart on every start, alarm ticks included.
 * onDestroy stops the tasks, then unregisters the receiver and cancels the alarm.
 */
package net.fennono.android.mdk.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import net.fennono.android.mdk.MDKConfig;

public class CommonService extends Service{
    /**
     * Created once in onCreate; onDestroy unregisters it only when it is non-null.
     */
    private CommonRecevier commonRecevier;
    /**
     * Assigned in onCreate; the receiver hands every channel and notification request to it.
     */
    private Notifier notifier;
    private AlarmManager heartbeatAm;
    /**
     * Points at this service itself, so each alarm tick delivers onStartCommand, or recreates the
     * service if it has stopped.
     */
    private PendingIntent heartbeatPendingIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    /**
     * Receives the broadcasts built by ServiceManager.createChannel and notifyChannel and
     * dispatches on their mode extra.
     */
    public class CommonRecevier extends BroadcastReceiver{

        @Override
        public void onReceive (Context context, Intent intent){
            Bundle extras = intent.getExtras();
            // The empty default makes a broadcast with no extras, or no mode key, fall through and
            // do nothing.
            String mode = "";
            if (extras!=null && extras.containsKey("net.fennono.android.mdk_BUNDLE_COMMON_SERVICE_RECEIVER_MODE")){
                mode = extras.getString("net.fennono.android.mdk_BUNDLE_COMMON_SERVICE_RECEIVER_MODE");
            }
            if (!TextUtils.isEmpty(mode)){
                // Used when the bundle carries no severity; ServiceManager.createChannel never
                // adds one, so its channels always get IMPORTANCE_DEFAULT.
                int severity = NotificationManager.IMPORTANCE_DEFAULT;
                // Modes are matched ignoring case; any other mode value is ignored.
                if (mode.equalsIgnoreCase(Notifier.BUNDLE_CHANNEL_CREATE)){
                    if (extras.containsKey(Notifier.BUNDLE_CHANNEL_SEVERITY)){
                        severity = extras.getInt(Notifier.BUNDLE_CHANNEL_SEVERITY);
                    }
                    // Absent id or name keys reach createChannel as null.
                    notifier.createChannel(extras.getString(Notifier.BUNDLE_CHANNEL_ID),extras.getString(Notifier.BUNDLE_CHANNEL_NAME),severity);
                }
                else if (mode.equalsIgnoreCase(Notifier.BUNDLE_CHANNEL_NOTIFY)) {
                    notifier.notify(extras.getString(Notifier.BUNDLE_CHANNEL_ID),extras.getString(Notifier.BUNDLE_CHANNEL_TITLE),extras.getString(Notifier.BUNDLE_CHANNEL_CONTENT));
                }
            }
        }
    }

    @Override
    public void onCreate(){
        MDKConfig.debug("CommonService","onCreate");
        Context appContext = this.getApplicationContext();

        if (commonRecevier==null) {
            commonRecevier = new CommonRecevier();
            IntentFilter filter = new IntentFilter();
            filter.addAction(MDKConfig.SRV_RECEIVER);
            filter.setPriority(1000);
            // Only this app's own broadcasts (ServiceManager) may reach the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(commonRecevier, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before API 33, only senders holding this app-specific permission can reach the
                // receiver.
                registerReceiver(commonRecevier, filter, getPackageName() + ".permission.RECEIVER", null);
            }
        }

        // Tasks' onCreate hooks run before the foreground notification is posted.
        ServiceManager.onCreate(this);

        notifier = new Notifier(this);
        notifier.startForeground();

        Intent intent = new Intent(appContext, CommonService.class);
        heartbeatPendingIntent = PendingIntent.getService(appContext, 0, intent, 0);
        heartbeatAm = (AlarmManager) appContext.getSystemService(ALARM_SERVICE);
        if (heartbeatAm!=null){
            // The first tick comes one interval after creation, then one every interval; with an
            // interval of 60000 ms, ticks fall at 60 s, 120 s and so on, waking the device if
            // needed.
            heartbeatAm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ MDKConfig.SRV_HEARTBEAT_INTERVAL,MDKConfig.SRV_HEARTBEAT_INTERVAL,heartbeatPendingIntent);
        }

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        MDKConfig.debug("CommonService","onStartCommand");
        // 执行启动任务
        ServiceManager.onStart();
        super.onStartCommand(intent,flags,startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        MDKConfig.debug("CommonService","onDestroy");
        // 执行停机任务
        ServiceManager.onDestroy();

        if (commonRecevier != null){
            unregisterReceiver(commonRecevier);
        }

        if (heartbeatAm!=null && heartbeatPendingIntent!=null){
            // Cancelling with the same stored PendingIntent removes the repeating alarm set in
            // onCreate.
            heartbeatAm.cancel(heartbeatPendingIntent);
        }
        super.onDestroy();
    }

}
