/*
 * Pairs one push packet with a displayer and drives their life cycle. setup prepares the displayer
 * first and then the subclass, display shows the message, and clear releases both references.
 * getAction translates an action description into an Android intent that the subclass hands to the
 * displayer. After clear, the packet and displayer are null, so setup or display must not be
 * called again on the same event.
 */
package com.sina.push.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;

public abstract class BasePushEvent
{
    protected PushDataPacket mPacket = null;
    protected BaseDisplayer mDisplayer = null;

    public BasePushEvent(PushDataPacket packet, BaseDisplayer displayer)
    {
        mPacket = packet;
        mDisplayer = displayer;
    }

    public void setup()
    {
        // The displayer is set up before onSetup so its title, content and icon are ready when the
        // subclass builds intents.
        mDisplayer.setup(mPacket);
        setupContent();
        onSetup();
    }

    public void clear()
    {
        mPacket = null;
        mDisplayer.clear();
        // Because the displayer reference is nulled here, clear may run only once per event.
        mDisplayer = null;
    }

    protected void setupContent()
    {
        mPacket.getMPS().getType();
    }

    protected abstract void onSetup();
    
    protected abstract void onClear();

    public abstract void display();

    /**
     * Returns null for a null act, for an unknown function name, or when reading the args throws;
     * any exception is printed and swallowed. The spec type needs a package in arg 0 and a class
     * in arg 1, and it carries the bundle as extras. The market type opens a store details page,
     * and the html type opens arg 0 as a URL.
     */
    protected Intent getAction(ACTS act, Bundle bundle)
    {
        Intent intent = null;

        try{
            if (act == null)
            {
                return intent;
            }

            String func = act.getFunName();
            if (ACTS.ACT_TYPE_SPEC.equals(func))
            {
                String pkg = act.getArgs().get(0);
                String cls = act.getArgs().get(1);

                intent = new Intent();
                intent.setClassName(pkg, cls);
                if ((null != bundle))
                {
                    intent.putExtras(bundle);
                }
            }
            else if (ACTS.ACT_TYPE_MARKET.equals(func))
            {
                String download = act.getArgs().get(0);
                if (download == null || download.length() == 0)
                {
                    download = String.valueOf(mPacket.getAppID());
                }

                intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("market://details?id=" + download));
            }
            else if (ACTS.ACT_TYPE_HTML.equals(func))
            {
                String url = act.getArgs().get(0);
                intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(url));

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        return intent;
    }

}
