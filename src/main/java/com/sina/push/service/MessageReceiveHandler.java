/*
 * Delivers queued service messages to client apps on a background dispatch thread and keeps a
 * bounded cache of recent push message IDs so that duplicates can be detected. insertMessage
 * enqueues a message and starts the thread if it is not running. handleMessages takes each message
 * and lets onHandle divert push data meant for this service's own app to the packet processor. Any
 * other message goes to the Messenger registered for its app ID. When that Messenger is missing or
 * sending fails, checkAndRetry starts the target service and re-queues the message after a delay,
 * up to a retry cap. The ID cache is loaded from the database at construction and written back by
 * stopHandle.
 */
package com.sina.push.service;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageReceiveHandler {

    /**
     * Unbounded queue shared by insertMessage callers, the dispatch thread and RetryRunable, so
     * add never blocks.
     */
    private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();
    /**
     * Re-read from the connection manager on every loop pass so new registrations are seen;
     * entries are removed here when delivery or restart fails.
     */
    private Map<String, Messenger> clients;
    private SinaPushService mService = null;
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; retries
     * are posted there, off the dispatch thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds before a failed message is put back on the queue.
     */
    private final int RETRY_INTERVAL = 1000;
    /**
     * Compared with the message's retry count after each failed delivery; once reached, the client
     * entry is dropped instead of retrying.
     */
    private final int MAX_RETRY_NUM = 20;

    
    private DataBaseHelper dbHelper;
	/**
	 * Oldest IDs sit at index 0; cachePushMsg trims from the front to keep at most CACHE_MAX
	 * entries.
	 */
	private List<String> pushMsgList = new ArrayList<String>();
	private static final int CACHE_MAX = 100;
    
    public MessageReceiveHandler(SinaPushService service) {
        mService = service;
        dbHelper = new DataBaseHelper(mService);
        initPushList();
        LogUtil.debug("Cached Push list.size=" + pushMsgList.size());
    }
    
	/**
	 * Moves persisted IDs into memory, then empties the table so that stopHandle's re-insert does
	 * not duplicate rows; any exception is swallowed and leaves the list with whatever was read.
	 */
	private void initPushList() {
		Cursor cur = null;
		try {
			cur = dbHelper.getReadableDatabase().query("pushdata", 
					new String[] {"msgid"}, null, null, null, null, null);
			
			while (cur.moveToNext()) {	
				String msgId = cur.getString(0);	
				pushMsgList.add(msgId);
			}
			
			dbHelper.getWritableDatabase().delete("pushdata", null, null);
			
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}		
	}

    /**
     * Each call creates a new thread; an exception ends it and the finally block clears the flag,
     * so the next insertMessage starts a fresh one.
     */
    public void startHandle() {
        mIsRunning = true;
        mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    while (mIsRunning) {
                        handleMessages();
                        // handleMessages returns only on interrupt or null clients, so this pause
                        // spaces out re-entries.
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                	ex.printStackTrace();
                	LogUtil.error("handleMessages ex:" + ex.toString());
                } finally {
                    mIsRunning = false;
                }
            }
        });
        mThread.setName("Dispatch-message");
        mThread.start();
    }
    
    /**
     * Interrupting unblocks take() in handleMessages; the cached IDs are then persisted one row
     * each for initPushList to reload.
     */
    public void stopHandle() {
    	mIsRunning = false;
    	if (mThread != null)
    		mThread.interrupt();
		
    	//持久化已缓存的消息ID
		for(int i=0; i < pushMsgList.size(); i++){
	    	ContentValues values = new ContentValues();
	    	values.put("msgid", pushMsgList.get(i));
	    	dbHelper.getWritableDatabase().insert("pushdata", null, values);
        }
    }
    
    boolean isRunning() {
        return mIsRunning;
    }

    void insertMessage(ServiceMsg msg) {
        if (mMsgQueue != null && msg != null) {
            LogUtil.debug("MessageReceiveHandler->insertMessage:[type=" + msg.getType() + "]");
            mMsgQueue.add(msg);
            if (!isRunning()) {
                startHandle();
            }
        }
    }
    
	/**
	 * Returns true only for a non-empty ID already cached; an unseen ID is cached as a side
	 * effect, so a second call with it returns true. A null or empty ID returns false and is not
	 * cached.
	 */
	public boolean isMsgExist(String msgId){
		if (!TextUtils.isEmpty(msgId)) {
			if (pushMsgList.contains(msgId)) {
				return true;
			} else {
				cachePushMsg(msgId);
			}
		}		
		return false;
	}
    
    private synchronized void cachePushMsg(String msgId){
		if (TextUtils.isEmpty(msgId)) {
			return;
		}
		try {
			// With 100 cached IDs the bound starts at 1, so one oldest entry is removed and the
			// append brings the size back to 100; below 100 the loop does nothing.
			for (int i = 0; i < pushMsgList.size() - CACHE_MAX + 1; i++) {
				pushMsgList.remove(0);
			}
			pushMsgList.add(msgId);
		} catch (Exception e) {
			// ignore
		}
	}
    
    /**
     * Loops until the queue or the client map is null or take() is interrupted. Messages taken
     * during shutdown are discarded, not re-queued.
     */
    private void handleMessages() {
        ServiceMsg serviceMsg;
        while (true) {
            clients = mService.getServiceConnMgr().mClients;
            if (mMsgQueue == null || clients == null) {
                break;
            }
            LogUtil.debug("--MessageReceiveHandler(" + mMsgQueue.size() + ")->handleMessages---waiting");
            try {
                serviceMsg = mMsgQueue.take();
            } catch (InterruptedException ex) {
                LogUtil.debug("mMsgQueue take interrupt : " + ex.getMessage());
                break;
            }
            
            LogUtil.debug("Handler dispatch ServiceMsg:[type=" + serviceMsg.getType() + "]");
            
            if (mService.isShutDown()) {
                LogUtil.warning("ignore messages when ShutDown");
                continue;
            }
            
            // A message consumed by onHandle is never sent to a client.
            if(onHandle(serviceMsg)){
            	continue ;
            }
            
            String appid = serviceMsg.getAppId();
            Messenger messenger = clients.get(appid);
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, serviceMsg.getType());
                    msg.setData(serviceMsg.getParams());
                    messenger.send(msg);
                    LogUtil.info("SDK Transport messages to client...");
                } catch (RemoteException e) {
                    LogUtil.error("dispatchMessage ERR! " + e.getMessage());
                    // Dropping the dead Messenger makes later messages for this app take the retry
                    // path until the client registers again.
                    clients.remove(appid);
                    checkAndRetry(serviceMsg);
                }
            } else {
                LogUtil.error("ReceiverService(appid=" + appid + ").messager is null");
                checkAndRetry(serviceMsg);
            }
        }     
    }
    
    private void checkAndRetry(ServiceMsg serviceMsg) {
        /**
         * 1、先判断该Service是否托管；2、托管则拉起APP自己的push service；3、否则拉起父包，父包再拉起app；
         * 拉起失败或重试次数达到上限时移除该客户端，否则延时重试
         */
        String appid = serviceMsg.getAppId();
        boolean bMyAppId = mService.getServiceConnMgr().isMyAppId(appid);
        if (bMyAppId) {
            String appAction = "sina.push.action.msgreceive." + serviceMsg.getAppId();
            boolean ret = bootApp(appAction);
            // The start attempt above runs before the cap check, so the target is started once
            // more even on the final give-up.
            if(!ret || serviceMsg.getRetryCount() >= MAX_RETRY_NUM){
                clients.remove(appid);
                return;
            }
            mHandler.postDelayed(new RetryRunable(serviceMsg), RETRY_INTERVAL);

        } else {
            String moduleAction = "sina.push.action.service." + serviceMsg.getAppId();
            boolean ret = bootSlave(moduleAction);
            if(!ret || serviceMsg.getRetryCount() >= MAX_RETRY_NUM){
                clients.remove(appid);
                return;
            }
            mHandler.postDelayed(new RetryRunable(serviceMsg), RETRY_INTERVAL);
        }
    }
    
    /**
     * Runs on the Handler's thread; the count is increased before re-queueing so the next
     * checkAndRetry sees the new value.
     */
    private class RetryRunable implements Runnable {

        private final ServiceMsg mServiceMsg;

        public RetryRunable(ServiceMsg msg) {
            mServiceMsg = msg;
        }

        @Override
        public void run() {
            mServiceMsg.addRetryCount();
            mMsgQueue.add(mServiceMsg);
            LogUtil.debug("retry appid:" + mServiceMsg.getAppId() + " retrycount: " + mServiceMsg.getRetryCount());
        }

    }
    
    /**
     * Returns true when push data needs no app-side handling and belongs to this service's own
     * app, after passing it to the packet process manager.
     */
    private boolean onHandle(ServiceMsg serviceMsg){
        int type = serviceMsg.getType();
        if(type == MPSChannel.MSG_TYPE_ON_PUSH_DATA){
            // Assumes every message of the push-data type is a PushDataServiceMsg; any other class
            // would throw here and end the dispatch thread.
            PushDataServiceMsg pushMsg =(PushDataServiceMsg) serviceMsg;
            boolean isHandleByApp = pushMsg.getPayload().isHandleByApp();
            boolean isMyApp = mService.getServiceConnMgr().isMyAppId(pushMsg.getAppId());
            if(!isHandleByApp && isMyApp){
            	PushDataPacket datapacket = pushMsg.getPayload();
            	mService.getPacketProcessManager().addPushEvent(datapacket);
                LogUtil.debug("SDK onHandle...serviceMsg [type=" + type + "]");
                return true;
            }
        }
        return false;
    }
    
    private boolean bootSlave(String action){
        LogUtil.verbose("boot slave action:" + action);
        Intent it = new Intent(action);
        // The service is started only when at least one installed service resolves this implicit
        // action.
        List<ResolveInfo> info = mService.getPackageManager().queryIntentServices(it, 1);
        if (info.size() > 0) {
            LogUtil.debug("boot startService");
            mService.startService(it);
            return true;
        }
        LogUtil.warning("can't find slave service");
        //上报disbale slave service
        reportUnRegister(action);
        return false;
    }
    
    private boolean bootApp(String action){
        LogUtil.verbose("boot app action:" + action);
        Intent it = new Intent(action);
        // Same resolve-then-start check as bootSlave, but a miss is not reported.
        List<ResolveInfo> info = mService.getPackageManager().queryIntentServices(it, 1);
        if (info.size() > 0) {
            LogUtil.debug("boot app msgrecv service");
            mService.startService(it);
            return true;
        }
        LogUtil.warning("can't find app msg recv service");
        return false;
    }  
    
    private void reportUnRegister(String action){
        try {
            // Recovers the app ID by removing the action prefix that checkAndRetry added; any
            // failure while posting is only logged.
            String appid = action.replace("sina.push.action.service.", "");
            Bundle b = new Bundle();
            b.putString("app_id", appid);
            b.putString("device_id", mService.getPreferenceUtil().getGdid());
            b.putString("device_serial", mService.getPreferenceUtil().getDeviceSerial());
            b.putString("ua", mService.getPreferenceUtil().getClient_ua());
            HttpManager.post("https://api.weibo.cn/2/push/unregister", b, mService);
        } catch (Exception e) {
            LogUtil.debug("reportUnRegister ex:" + e.toString());
        }
    }
}
