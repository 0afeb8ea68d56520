/*
 * Turns a push packet into the title, body text and icon resource that a concrete displayer shows.
 * setup fills the three protected fields from the packet and then calls onSetup so the subclass
 * can read them. showMessage is called later with an intent, and clear hands over to onClear.
 * Subclasses may rely on mTitle, mContent and mIconResId only after setup has run.
 */
package com.sina.push.event;

import android.content.Context;
import android.content.Intent;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public abstract class BaseDisplayer
{
    /**
     * appids and icons are parallel arrays: the icon at index i belongs to the app ID at index i,
     * so both must keep the same length and order.
     */
    private final static int[] appids =
    { 1000, 1001, 1002, 1003, 1004, 1006, 1009, 1010 };
    private final static String[] icons =
    { "sinapush_sys_icon", "sinapush_news_icon",
            "sinapush_blogs_icon", "sinapush_tqt_icon",
            "sinapush_weibo_icon", "sinapush_weiyou_icon",
            "sinapush_imark_icon", "sinapush_kandian_icon" };

    private static final String thirdIcon = "sinapush_3rd_icon";


    protected Context mContext = null;

    protected String mTitle = "";
    protected String mContent = "";
    protected int mIconResId = 0;

    public BaseDisplayer(Context context)
    {
        mContext = context;
    }


    public Context getContext()
    {
        return mContext;
    }

    protected void setup(PushDataPacket data)
    {
        MPS mps = data.getMPS();
        int msgType = mps.getType();
        // The title list is passed as the varargs array, so only its first element fills %1$s and
        // any further arguments are ignored.
        mTitle = String.format("%1$s", mps.getTitleArgs().toArray());
        if (msgType == MPS.TYPE_NORMAL)
        {
            // Normal messages show their data; every other type shows the description instead.
            mContent = mps.getData();
        }
        else
        {
            mContent = mps.getDesc();
        }
        int appID = data.getAppID();
        String icon = icons[0];
        // After the loop, index holds the matching position, or appids.length when no ID matched,
        // which selects the third-party icon below.
        int index = 0;
        for (index = 0; index < appids.length; ++index)
        {
            if (appID == appids[index])
            {
                icon = icons[index];
                break;
            }
        }
        String packageName = mContext.getPackageName();
        // For example, app ID 1002 stops the loop at index 2 and looks up icons[2], while an ID
        // such as 5000 leaves index at 8 and uses thirdIcon.
        if (index == appids.length)
        {
            mIconResId = mContext.getResources().getIdentifier(
                    (new StringBuilder(String.valueOf(packageName)))
                            .append(":drawable/").append(thirdIcon).toString(),
                    null, null);
        }
        else
        {
            mIconResId = mContext.getResources().getIdentifier(
                    (new StringBuilder(String.valueOf(packageName)))
                            .append(":drawable/").append(icon).toString(),
                    null, null);

        }

        // getIdentifier returns 0 for a missing drawable, so the lookup falls back to icons[0]. If
        // that is missing too, mIconResId stays 0 and subclasses must check for it.
        if (mIconResId == 0)
        {
            mIconResId = mContext.getResources().getIdentifier(
                    (new StringBuilder(String.valueOf(packageName)))
                            .append(":drawable/").append(icons[0]).toString(),
                    null, null);
        }


        // onSetup runs last so the subclass sees the finished title, content and icon.
        onSetup(data);
    }

    void clear()
    {
        onClear();
    }

    protected abstract void onSetup(PushDataPacket data);

    protected abstract void onClear();

    protected abstract void showMessage(Intent intent);

}
