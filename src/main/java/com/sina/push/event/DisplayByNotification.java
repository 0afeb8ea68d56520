/*
 * Shows a push message as a status-bar notification. onSetup converts the packet's actions into
 * the intent the notification opens, display hands it to the NotificationDisplayer, and onClear
 * drops it. A null action list leaves the intent null.
 */
package com.sina.push.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

import java.util.ArrayList;

public class DisplayByNotification extends BasePushEvent
{
    private Intent mNotificationIntent = null;

    public DisplayByNotification(PushDataPacket packet,
            NotificationDisplayer displayer)
    {
        super(packet, displayer);
    }

    @Override
    public void onSetup()
    {
        setupActs(mPacket.getACTS(), mPacket.getExtra());
    }

    @Override
    protected void onClear()
    {
        mNotificationIntent = null;
    }



    @Override
    public void display()
    {
        mDisplayer.showMessage(mNotificationIntent);
    }

    private void setupActs(ArrayList<ACTS> acts, Bundle bundle)
    {
        if (acts == null)
        {
            return;
        }

        // Later actions replace earlier ones, so only the intent built from the last action is
        // used, even if it is null.
        for (ACTS act : acts)
        {
            mNotificationIntent = getAction(act, bundle);
        }

    }
}
