/*
 * Holds prepared push events, keyed by message ID, between arrival and display. addPushEvent
 * creates and sets up an event, stores it, and sends a MSG_TYPE_ACTIONS message carrying the ID.
 * handleEvent later takes that ID, displays the event once, and clears it.
 */
package com.sina.push.event;

import android.os.Message;
import android.os.RemoteException;

import com.sina.push.response.PushDataPacket;
import com.sina.push.service.ServiceConnMgr;
import com.sina.push.service.SinaPushService;

import java.util.HashMap;

public class PushEventManager
{
    private HashMap<String, BasePushEvent> mEvents = null;

    private SinaPushService mService = null;

    public PushEventManager(SinaPushService service)
    {
        mService = service;
        mEvents = new HashMap<String, BasePushEvent>();
    }

    public void addPushEvent(PushDataPacket data)
    {
        String msgID = data.getMsgID();
        BasePushEvent event = PushEventFactory.create(mService, data);

        if (event == null)
        {
            return;
        }
        event.setup();

        // A second packet with the same message ID replaces the stored event.
        mEvents.put(msgID, event);
        Message m = Message.obtain(null, ServiceConnMgr.MSG_TYPE_ACTIONS);
        m.obj = msgID;
        try
        {
            // A failed send is only printed; the event stays in the map until handleEvent is
            // called with its ID.
            mService.getServiceConnMgr().getMessenger().send(m);
        }
        catch (RemoteException e)
        {

            e.printStackTrace();
        }
    }

    public void handleEvent(String msgID)
    {
        // Removing before displaying means each event is shown at most once, and an unknown ID
        // does nothing.
        BasePushEvent event = mEvents.remove(msgID);
        if (event != null)
        {
            event.display();

            event.clear();
        }

        System.gc();
    }
}
