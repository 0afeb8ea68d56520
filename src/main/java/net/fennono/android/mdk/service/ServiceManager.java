/*
 * Keeps a static, process-wide list of IServiceTask objects and forwards CommonService's lifecycle
 * to each one in registration order. It also starts CommonService when it is not running, and
 * turns channel and notification requests into package-scoped broadcasts for CommonService's
 * receiver, so callers need no reference to the service.
 */
package net.fennono.android.mdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import net.fennono.android.mdk.MDKConfig;
import net.fennono.android.mdk.context.ContextApp;

/**
 * 服务管理器
 */
public class ServiceManager {
    public static final String APP_MDK_NAMESPACE = "srv";

    /**
     * Shared by all callers; a task registered after CommonService.onCreate misses onCreate but
     * still gets onStart and onDestroy.
     */
    public static ArrayList<IServiceTask> tasks;
    static {
        tasks = new ArrayList<IServiceTask>();
    }

    public ServiceManager(Context context){

    }

    /**
     * 注册服务任务
     * @param task
     */
    public static void register(IServiceTask task){
        // Duplicates are kept, so a task registered twice gets every callback twice.
        tasks.add(task);
    }

    public static void onCreate(Service service){
        MDKConfig.debug("ServiceManager","onCreate");
        // An exception thrown by one task skips the tasks after it and propagates into the service
        // callback.
        for (IServiceTask task:tasks) {
            task.onCreate();
        }
    }

    public static void onStart(){
        MDKConfig.debug("ServiceManager","onCreate");
        for (IServiceTask task:tasks) {
            task.onStart();
        }
    }

    public static void onDestroy(){
        MDKConfig.debug("ServiceManager","onDestroy");
        for (IServiceTask task:tasks){
            task.onDestroy();
        }
    }


    /**
     * A null context does nothing; the service is started only when ContextApp reports it is not
     * already running.
     */
    public static void launch(Context context){

        if (context!=null){
            ContextApp app = new ContextApp(context) ;
            if ( !app.isServiceRunning( CommonService.class.getName(), context.getPackageName()  )){
                // startService runs on a new thread, so launch returns without waiting for it.
                new Thread(){
                    public void run()  {
                        Intent intent = new Intent(context,CommonService.class);
                        context.startService(intent);
                    }
                }.start();
            }
        }


    }

    public static void createChannel(Context context, String id, String name){

        Bundle bundle = new Bundle();
        // No severity is put in the bundle, so the receiver creates the channel with
        // IMPORTANCE_DEFAULT.
        bundle.putString("net.fennono.android.mdk_BUNDLE_COMMON_SERVICE_RECEIVER_MODE",Notifier.BUNDLE_CHANNEL_CREATE);
        bundle.putString(Notifier.BUNDLE_CHANNEL_ID,id);
        bundle.putString(Notifier.BUNDLE_CHANNEL_NAME,name);
        notify(context,bundle);
    }

    public static void notifyChannel(Context context,String id, String title, String content){
        Bundle bundle = new Bundle();
        bundle.putString("net.fennono.android.mdk_BUNDLE_COMMON_SERVICE_RECEIVER_MODE",Notifier.BUNDLE_CHANNEL_NOTIFY);
        // A null or empty id falls back to CHANNEL_DEFAULT, the channel startForeground creates.
        bundle.putString(Notifier.BUNDLE_CHANNEL_ID, (!TextUtils.isEmpty(id) ? id : Notifier.CHANNEL_DEFAULT));
        bundle.putString(Notifier.BUNDLE_CHANNEL_TITLE,title);
        bundle.putString(Notifier.BUNDLE_CHANNEL_CONTENT,content);
        notify(context,bundle);
    }

    private static void notify(Context context, Bundle bundle){
        Intent broadcast = new Intent(MDKConfig.SRV_RECEIVER);
        // Restricted to this app's package; the request is handled only while CommonService is
        // running with its receiver registered.
        broadcast.setPackage(context.getPackageName());
        broadcast.putExtras(bundle);
        context.sendBroadcast(broadcast);
    }
}
