/*
 * Queues outbound service messages and forwards upload-data messages to the channel manager on a
 * background thread. insertMessage starts the thread if it is not running, then enqueues. The
 * thread drains the queue through handleMessages, which blocks on take(). Messages of any other
 * type, and every message taken while the service is shut down, are consumed and dropped.
 */
package com.sina.push.service;

import com.sina.push.mps.MPSChannel;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageSendHandler {

    private LinkedBlockingQueue<ServiceMsg> mMsgQueue = new LinkedBlockingQueue<ServiceMsg>();
    private SinaPushService mService = null;
    private volatile boolean mIsRunning = false;
    private Thread mThread = null;
    
    public MessageSendHandler(SinaPushService service) {
        mService = service;
    }

    /**
     * Each call creates a new thread; an interrupt ends it quietly, and the finally block clears
     * the flag so insertMessage can restart it.
     */
    public void startHandle() {
        mIsRunning = true;
        mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    while (mIsRunning) {
                        handleMessages();
                        Thread.sleep(500);
                    }
                } catch (InterruptedException ex) {
                }catch (Exception ex) {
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
     * Interrupting breaks the blocking take() so the thread can see the cleared flag and exit.
     */
    public void stopHandle() {
    	mIsRunning = false;
    	if (mThread != null)
    		mThread.interrupt();
    }
    
    boolean isRunning() {
        return mIsRunning;
    }

    void insertMessage(ServiceMsg msg) {
    	LogUtil.debug("--MessageSendHandler->insertMessage---");
        if (mMsgQueue != null && msg != null) {
        	// The thread is started before the add; take() blocks until the message arrives, so
        	// this order loses nothing.
        	if(!isRunning()) startHandle();
            mMsgQueue.add(msg);
           
        }
    }
    
    /**
     * Returns only when take() is interrupted; a null queue returns at once and the caller's loop
     * sleeps 500 ms between attempts.
     */
    private void handleMessages() {
        if(mMsgQueue==null) return ;
        ServiceMsg serviceMsg;
        while (true) {
            LogUtil.debug("--MessageSendHandler("+mMsgQueue.size()+")--->handleMessages---waiting");
            try {
                serviceMsg = mMsgQueue.take();
            } catch (InterruptedException ex) {
                LogUtil.debug("mMsgQueue take interrupt : " + ex.getMessage());
                break;
            }
            
            if (mService.isShutDown()) {
                LogUtil.warning("ignore message when ShutDown");
                continue;
            }
            
            if (serviceMsg != null) {
                LogUtil.debug("MessageSendHandler dispatch messages!");
                // Only upload-data messages are sent over the channel; the cast assumes that type
                // is always an UploadServiceMsg.
                if (serviceMsg.getType() == MPSChannel.MSG_TYPE_UPLOAD_DATA) {
                    mService.getChannelManager().sendUploadMessageViaMPS(((UploadServiceMsg) serviceMsg).getMessage());
                }
            }
        }
    }
}
