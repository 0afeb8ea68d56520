/*
 * Connects to a push service in this app's own package through a bound Messenger and turns the
 * service's messages into listener callbacks. startReceive creates the dispatcher and binds using
 * an action built from the app id. Once connected, a register message carrying this side's
 * Messenger as replyTo lets the service send back. LocalHandler handles those messages: an
 * unbind-master message makes the receiver unregister, unbind and stop the message-receive
 * service, and any other message goes to MessageDispatcher with the current listener. stopReceive
 * sends an unregister message and unbinds only while bound.
 */
package com.sina.push.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sina.push.channel.MessageDispatcher;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;

/**
 * 与服务进行绑定的类；通过该类接收服务发送的消息，并进行解析处理
 */
public class PushServiceReceiver extends Receiver {

    /**
     * Given to the service as replyTo on registration, so everything the service sends back is
     * handled by LocalHandler.
     */
    private final Messenger mMessenger = new Messenger(new LocalHandler());

    private Messenger mServiceMessenger;

    private MessageDispatcher messageDispatcher;

    private Context mContext;

    private String appid;

    /**
     * Set by the connection callbacks and cleared in stopReceive; it keeps unbindService from
     * being called when no binding is held.
     */
    boolean mBound = false;

    public PushServiceReceiver(Context context) {
        mContext = context;
        // The app id is read once from the provider; it names the bind and stop actions and tags
        // every register and unregister message.
        appid = new ProviderUtil(context).getProviderValue(Const.get_URI_APPID(context));
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
            mServiceMessenger = new Messenger(service);
            // 注册一个客户端到Service
            ServiceMsg mpsg =new SimpleServiceMsg();
            mpsg.setAppId(appid);
            mpsg.setType(ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);
            // Both the message's what and the bundle's type carry the register code; replyTo is
            // what gives the service a path back.
            Message msg =Message.obtain(null,ServiceConnMgr.MSG_TYPE_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            msg.setData(mpsg.getParams());

            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged, so the binding stays in place.
                LogUtil.error("PushServiceReceiver connect err! " + e.getMessage());
            }
            LogUtil.debug("appid="+appid+" receiver register succ");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.warning("PushServiceReceiver onServiceDisconnected!");
            // Dropping the messenger makes a later stopReceive skip the unregister send.
            mBound = false;
            mServiceMessenger = null;
        }
    };

    @Override
    public void startReceive() {
        messageDispatcher = new MessageDispatcher(mContext);
        // For example, with app id 100 the action is sina.push.action.service.100; setPackage
        // limits the match to this app's own package.
        String action = "sina.push.action.service." + appid;
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        // Binding is asynchronous: mServiceMessenger stays null until onServiceConnected runs, so
        // a stopReceive before then sends nothing.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stopReceive() {
        ServiceMsg mpsg =new SimpleServiceMsg();
        mpsg.setAppId(appid);
        mpsg.setType(ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);
        Message msg =Message.obtain(null,ServiceConnMgr.MSG_TYPE_UNREGISTER_CLIENT);
        msg.setData(mpsg.getParams());
        // 从Service注销该客户端
        try {
            // Skipped when the service was never connected or has disconnected.
            if (null != mServiceMessenger) {
                mServiceMessenger.send(msg);
                LogUtil.debug("stopReceive MSG_TYPE_UNREGISTER_CLIENT");
            }
        } catch (RemoteException e) {
            LogUtil.error("PushServiceReceiver stop! " + e.getMessage());
        }
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        
        LogUtil.debug("PushServiceReceiver stopReceive! ");
    }

    /**
     * Handler of incoming messages from the service.
     */
    private class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The service asks this client to let go. stopReceive unregisters and unbinds, then
            // the service bound to the msgreceive action is stopped; any failure is logged and
            // swallowed.
            if (msg.what == ServiceConnMgr.MSG_TYPE_UNBIND_MASTER) {
                try {
                    LogUtil.debug("PushServiceReceiver MSG_TYPE_UNBIND_MASTER");
                    stopReceive();
                    String action = "sina.push.action.msgreceive." + appid;
                    Intent intent = new Intent(action);
                    intent.setPackage(mContext.getPackageName());
                    mContext.stopService(intent);
                } catch (Exception e) {
                    LogUtil.error("PushServiceReceiver stopService err:" + e.toString());
                }
            } else {
                LogUtil.debug("ReceiverService.handler:message[type=" + msg.what + "] to dispatch");
                // Messages that arrive before startReceive has created the dispatcher are dropped.
                if (messageDispatcher != null) {
                	Bundle b = msg.getData();
                	// The bundle can hold the app's own Parcelables, such as PushDataPacket; the
                	// app class loader lets them be unmarshalled.
                	b.setClassLoader(mContext.getClassLoader());
                    // mListener is passed on as it is and is null when no listener is registered.
                    messageDispatcher.onDispatchMessage(msg.what,b, mListener);
                }
                super.handleMessage(msg);
            }
        }
    }

}
