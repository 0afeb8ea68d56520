/*
 * Displayer whose setup, clear and showMessage are empty, so a DefaultPushEvent shows nothing
 * through showMessage. Only a direct toast call puts text on screen, as a short toast.
 */
package com.sina.push.event;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sina.push.response.PushDataPacket;

public class ToastDisplayer extends BaseDisplayer
{
    public ToastDisplayer(Context context)
    {
        super(context);
    }

    public void toast(String content)
    {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onSetup(PushDataPacket data)
    {
    }

    @Override
    protected void onClear()
    {
    }

    @Override
    protected void showMessage(Intent intent)
    {
    }
}
