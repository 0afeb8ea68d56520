/*
 * Lets push services talk to each other through Messengers: the service keeps a map from app id to
 * each registered client's reply Messenger and binds to a master service, registering itself there
 * as a client. IncomingHandler reacts to client registration, unbind orders, event strings, stop
 * requests and push data. The bound state and the master Messenger are set only by a successful
 * connection and are cleared on unbind, on disconnection or on a failed registration. Whenever the
 * master is lost, the service's master detection is reset. disconnect and disconnectAll send
 * unbind orders out to registered clients.
 */
package com.sina.push.service;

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

import com.sina.push.mps.MPSChannel;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class ServiceConnMgr {
    /**
     * Keyed by the app id parsed from a register message, so a second registration with the same
     * id replaces the earlier reply Messenger.
     */
    Map<String, Messenger> mClients = new HashMap<String, Messenger>();
    /**
     * Set true only after the register message has reached the master, and doUnbindMaster does
     * nothing while it is false.
     */
    private boolean mIsBound;

    private Messenger masterMessenger = null;

    public static final int MSG_TYPE_STOPSELF = 8;
    public static final int MSG_TYPE_STRING = 11;
    /** 事件字符串，交给PushEventManager处理 */
    public static final int MSG_TYPE_ACTIONS = 7;

    /** 注册client端 */
    public static final int MSG_TYPE_REGISTER_CLIENT = 1;
    /** 取消注册client端 */
    public static final int MSG_TYPE_UNREGISTER_CLIENT = 2;
    /** 断开连接 */
    public static final int MSG_TYPE_UNBIND_MASTER = 6;

    /**
     * The push service that owns this manager.
     */
    private final SinaPushService mService;
    /**
     * Set as replyTo when registering with the master, so the master's messages to this service,
     * such as MSG_TYPE_UNBIND_MASTER, reach IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    public Messenger getMessenger() {
        return mMessenger;
    }

    public ServiceConnMgr(SinaPushService service) {
        mService = service;
    }

    /**
     * Handler of incoming messages from clients.
     */
    protected class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_TYPE_REGISTER_CLIENT: {
                ServiceMsg cMsg = new SimpleServiceMsg();
                cMsg.parserFromBundle(msg.getData());
                String appId = cMsg.getAppId();

                // Stores the client's reply Messenger, which disconnect and disconnectAll later
                // use to send unbind orders.
                mClients.put(appId, msg.replyTo);
                LogUtil.verbose("REGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId() + " client-appid=" + appId + " client-size=" + mClients.size());
            }
                break;
            case MSG_TYPE_UNREGISTER_CLIENT: {
                ServiceMsg cMsg = new SimpleServiceMsg();
                cMsg.parserFromBundle(msg.getData());
                mClients.remove(cMsg.getAppId());
                LogUtil.verbose("UNREGISTER_CLIENT server-appid=" + mService.getServiceInfo().getAppId() + " client-appid=" + cMsg.getAppId() + " client-size=" + mClients.size());
            }
                break;
            // The master asks this service to leave: unregister and unbind first, then restart
            // master detection.
            case MSG_TYPE_UNBIND_MASTER:
                LogUtil.verbose("UNBIND_MASTER my-appid=" + mService.getServiceInfo().getAppId());
                doUnbindMaster();
                mService.resetDetectMaster();
                break;

            case MSG_TYPE_ACTIONS:
                try {
                    // msg.obj must be a String; any other type throws ClassCastException, which is
                    // caught and printed, so the event is dropped.
                    String msgId = (String) msg.obj;
                    mService.getPushEventManager().handleEvent(msgId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MSG_TYPE_STOPSELF:

                mService.stopSelf();
                break;
            // 推送数据
            case MPSChannel.MSG_TYPE_ON_PUSH_DATA: {
                try {
                    ServiceMsg cMsg = new PushDataServiceMsg();
                    Bundle msgBundle = msg.getData();
                    // The class loader is set before parsing so that Parcelable values in the
                    // bundle are unmarshalled with the service's own classes. Any failure is
                    // logged and that push message is dropped.
                    msgBundle.setClassLoader(mService.getClassLoader());
                    cMsg.parserFromBundle(msgBundle);
                    LogUtil.info("ON_PUSH_DATA my-appid=" + mService.getServiceInfo().getAppId() + " from appid=" + cMsg.getAppId());
                    mService.insertMessage(cMsg);
                } catch (Exception e) {
                    LogUtil.error(e.getMessage());
                }
            }
                break;
            default:
                // Message types without a case here go to Handler's default handling.
                super.handleMessage(msg);
            }

        }

    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // On binding, wraps the master's binder and sends it a REGISTER_CLIENT message carrying
        // this service's app id, with mMessenger as replyTo. This mirrors the register case the
        // master runs itself. If the send fails, the state is cleared and master detection
        // restarts.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Register this service as a client of the master.
            try {
                masterMessenger = new Messenger(service);
                ServiceMsg cMsg = new SimpleServiceMsg();
                cMsg.setAppId(mService.getServiceInfo().getAppId());
                cMsg.setType(MSG_TYPE_REGISTER_CLIENT);
                Message msg = Message.obtain(null, cMsg
                        .getType());
                msg.replyTo = mMessenger;
                msg.setData(cMsg.getParams());
                masterMessenger.send(msg);
                mIsBound = true;
            } catch (RemoteException e) {

                LogUtil.error("ServiceConnMgr connect err! " + e.getMessage());
                masterMessenger = null;
                mIsBound = false;
                mService.resetDetectMaster();
            }
        }

        // The master connection is gone, so the state is cleared and doUnbindMaster will not try
        // to send to a dead Messenger.
        public void onServiceDisconnected(ComponentName className) {

            LogUtil.error("ServiceConnMgr Disconnection className:" + className);
            masterMessenger = null;
            mIsBound = false;
            mService.resetDetectMaster();
        }
    };

    /**
     * Does nothing while the master info is null. Binding uses an implicit intent built from the
     * master's action, with BIND_AUTO_CREATE so the master is created if needed. mIsBound stays
     * false until onServiceConnected succeeds.
     */
    protected void doBindMaster() {
        if (mService.getMasterServiceInfo() != null) {
            String masterAction = mService.getMasterServiceInfo()
                    .getAction();
            LogUtil.debug("bind master action:" + masterAction + " slave action:" + mService.getServiceInfo().getAction());
            mService.bindService(new Intent(masterAction), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The unregister message goes out while the connection is still alive, and only then does
     * unbindService run. A failed send is only logged, and the unbind still proceeds.
     */
    protected void doUnbindMaster() {

        if (mIsBound) {
            if (masterMessenger != null) {

                try {

                    ServiceMsg cMsg = new SimpleServiceMsg();
                    cMsg.setAppId(mService.getServiceInfo().getAppId());
                    cMsg.setType(MSG_TYPE_UNREGISTER_CLIENT);
                    Message msg = Message
                            .obtain(null, cMsg
                                    .getType());
                    msg.setData(cMsg.getParams());
                    masterMessenger.send(msg);
                } catch (RemoteException e) {

                    LogUtil.error("ServiceConnMgr doUnbindMaster err! "
                            + e.getMessage());

                }
            }

            mService.unbindService(mConnection);
            mIsBound = false;
            masterMessenger = null;
        }
    }
    

    /**
     * Sends MSG_TYPE_UNBIND_MASTER to every registered client except the entry with this service's
     * own app id. Each receiver runs its unbind case. A failed send is logged and the loop moves
     * on. Map entries stay in place until the clients' own UNREGISTER_CLIENT messages remove them.
     */
    protected void disconnect() {

        for (String key : mClients.keySet()) {
            if (!isMyAppId(key)) {
                Messenger msgr = mClients.get(key);
                Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);

                try {

                    msgr.send(msg);
                } catch (RemoteException e) {

                    LogUtil.error("ServiceConnMgr disconnect err! "
                            + e.getMessage());

                }

            }
        }
    }
    
    /**
     * Same as disconnect, but the entry with this service's own app id is included as well.
     */
    protected void disconnectAll() {

    	for (String key : mClients.keySet()) {
    		LogUtil.verbose("disconnectAll key:" + key);
    		Messenger msgr = mClients.get(key);
    		Message msg = Message.obtain(null, MSG_TYPE_UNBIND_MASTER);
    		
    		try {
    			
    			msgr.send(msg);
    			LogUtil.verbose("disconnectAll msgr.send");
    		} catch (RemoteException e) {
    			
    			LogUtil.error("ServiceConnMgr disconnect err! "
    					+ e.toString());
    		}
    	}
    }

    public boolean isMyAppId(String appId) {

        // Exact string comparison against this service's app id; a null argument gives false.
        if (mService.getServiceInfo().getAppId().equals(appId)) {
            return true;
        }

        return false;
    }

}
