/*
 * Provides a single shared push client whose events come from a service-backed receiver.
 * getNewInstance lazily builds the one instance with double-checked locking. initReceiver picks a
 * PushServiceReceiver as the event source. The two listener callbacks pass push events to
 * notifyPush and action events to notifyActionResult, both inherited from PushClient.
 */
package com.sina.push.receiver;

import android.content.Context;

import com.sina.push.receiver.event.IEvent;

/**
 * 默认的提供给用户使用的客户端实现类，以单例模式运行。
 * 若用户有自己的消息接收接口，则新建类继承{@link PushClient}就可以。
 */
public class DefaultPushClient extends PushClient {
    /**
     * volatile so a thread taking the unlocked null check in getNewInstance sees a fully built
     * instance.
     */
    private static volatile DefaultPushClient sClient;
    
    private DefaultPushClient(Context context){
        
    }

    /**
     * Returns the same object on every call; the constructor ignores its context.
     */
    public static DefaultPushClient getNewInstance(Context context){
        if(sClient==null){
            synchronized (DefaultPushClient.class) {
                if(sClient==null){
                    sClient=new DefaultPushClient(context);
                }
            }
        }
        return sClient;
    }
    
    /* (non-Javadoc)
     * @see com.sina.push.receiver.PushClient#initReceiver(android.content.Context)
     */
    @Override
    protected Receiver initReceiver(Context context) {
        return new PushServiceReceiver(context);
    }

    
    /*
     * (non-Javadoc)
     * @see
     * com.sina.push.receiver.ReceiverListener#onReceiveEvent(com.sina.push.
     * receiver.event.IEvent)
     */
    @Override
    public void onReceiveEvent(IEvent<?> event) {
        notifyPush(event);
        
    }

    /*
     * (non-Javadoc)
     * 动作事件
     * @see
     * com.sina.push.receiver.ReceiverListener#onReceiveActionEvent(com.sina.
     * push.receiver.event.IEvent)
     */
    @Override
    public void onReceiveActionEvent(IEvent<?> event) {
        notifyActionResult(event);
    }

}
