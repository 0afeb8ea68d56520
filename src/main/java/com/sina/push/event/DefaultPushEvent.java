/*
 * Fallback event for display modes without their own handler: it pairs the packet with a
 * ToastDisplayer and calls showMessage with no intent, adding no setup or clear work of its own.
 */
package com.sina.push.event;

import android.content.Context;

import com.sina.push.response.PushDataPacket;

public class DefaultPushEvent extends BasePushEvent
{

    public DefaultPushEvent(Context context, PushDataPacket packet)
    {
        super(packet, new ToastDisplayer(context));
    }

    @Override
    public void onSetup()
    {
    }

    @Override
    public void display()
    {
        mDisplayer.showMessage(null);
    }

    @Override
    protected void onClear()
    {
        
    }
}
