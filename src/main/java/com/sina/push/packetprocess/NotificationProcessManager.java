/*
 * Hands out notification ids and limits how many stay posted. genenateNotifyId picks a random id
 * in 0..9999 that is not already queued, then appends it to a FIFO queue of at most 50 ids. Adding
 * an id when 50 are held first removes the oldest one and cancels its notification through the
 * system NotificationManager. One shared instance holds the queue, so ids stay unique across every
 * caller of getInstance.
 */
package com.sina.push.packetprocess;

import android.app.NotificationManager;
import android.content.Context;

import com.sina.push.utils.LogUtil;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class NotificationProcessManager {
    /**
     * Created on the first getInstance call; the Context passed then is kept, and Contexts passed
     * on later calls are ignored.
     */
    private static NotificationProcessManager instance = null;
    /**
     * Ids in the order they were issued, so the head is always the oldest one still tracked.
     */
    private Queue<Integer> notifyIdQueue = null;
    private NotificationManager mNotificationManager = null;
    private Context mContext = null;
    private static final int MAX_NOTIFICATION_COUNTS = 50;

    private NotificationProcessManager(Context context) {
        this.mContext = context;
        notifyIdQueue = new LinkedList<Integer>();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    public synchronized static NotificationProcessManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationProcessManager(context);
        }
        return instance;
    }

    public int genenateNotifyId() {
        Random random = new Random();
        int id = random.nextInt(10000);
        // Redraws until the id is not queued; with at most 50 of the 10000 values taken, a retry
        // is rare.
        while (checkNotifyIdExist(id)) {
            LogUtil.debug("Queue: notifyId exist.");
            random = new Random();
            id = random.nextInt(10000);
        }
        insertNotifyIdToQueue(id);
        return id;

    }

    private void insertNotifyIdToQueue(int notifyId) {
        if (notifyIdQueue == null) {
            notifyIdQueue = new LinkedList<Integer>();
        }
        try {
            // Example: with 50 ids queued, the head is removed and its notification cancelled
            // before the new id is appended, so the size stays at 50.
            if (notifyIdQueue.size() >= MAX_NOTIFICATION_COUNTS) {
                int id = notifyIdQueue.poll();
                cancelNotificationById(id);
            }
            notifyIdQueue.offer(new Integer(notifyId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        printQueue();
    }

    private void cancelNotificationById(int id) {
        try {
            if (mNotificationManager == null) {
                // Re-fetched here if the field is null, because cancelling needs the service.
                mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotificationManager.cancel(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean checkNotifyIdExist(int notifyId) {
        boolean isExist = false;
        if(notifyIdQueue == null){
            notifyIdQueue = new LinkedList<Integer>();
            return false;
        }
        try {
            isExist = notifyIdQueue.contains(new Integer(notifyId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    private void printQueue() {
        // logs the queued notification ids
        StringBuffer sb = new StringBuffer("Queue:");
        Object[] arraryQueue = notifyIdQueue.toArray();
        for (int i = 0; i < arraryQueue.length; i++) {
            Integer element = (Integer) arraryQueue[i];
            sb.append("->" + element);
        }
        LogUtil.debug(sb.toString());

    }

}
