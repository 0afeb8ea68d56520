/*
 * Shows a push message through a DialogDisplayer. onSetup turns the packet's actions into the
 * intent for the action button, display passes it on, and onClear drops it. With no action list,
 * the intent stays null and the action button does nothing.
 */
package com.sina.push.event;

import android.content.Intent;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

import java.util.ArrayList;

public class DisplayByDialog extends BasePushEvent
{
    private Intent intent = null;

    public DisplayByDialog(PushDataPacket packet, DialogDisplayer displayer)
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
        intent = null;
    }


    @Override
    public void display()
    {
        mDisplayer.showMessage(intent);
    }

    private void setupActs(ArrayList<ACTS> acts, Bundle bundle)
    {
        if (acts == null)
        {
            return;
        }

        // Each action overwrites intent, so the last action in the list wins, even when it yields
        // null.
        for (ACTS act : acts)
        {
            intent = getAction(act, bundle);
        }

    }
}
