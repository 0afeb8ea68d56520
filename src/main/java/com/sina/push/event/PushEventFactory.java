/*
 * Chooses, from the display mode in a packet, which event class and displayer will present it.
 */
package com.sina.push.event;

import android.content.Context;

import com.sina.push.response.PushDataPacket;

public class PushEventFactory
{
    
    public final static byte DISPLAY_BY_USER = 0x00; //用户自定义
    
    public final static byte DISPLAY_BY_NOTIFICATION = 0x01;
    
    public final static byte DISPLAY_BY_DIALOG = 0x02;
    
    public final static byte DISPLAY_BY_RICH = 0x04;
    
    /**
     * The display text is parsed as an int: 0 gives null so the caller shows nothing, 1 gives a
     * notification and 2 a dialog. Any other number, DISPLAY_BY_RICH included, falls to the
     * toast-based default event, and a non-numeric value makes Integer.valueOf throw.
     */
    static BasePushEvent create(Context context, PushDataPacket data)
    {
        int showType = Integer.valueOf(data.getMPS().getDisplay());

        BasePushEvent e = null;

        switch (showType)
        {
        case DISPLAY_BY_USER:
            e  =null;
            break;
        case DISPLAY_BY_DIALOG:
            DialogDisplayer dialogDisplayer = new DialogDisplayer(context);
            e = new DisplayByDialog(data, dialogDisplayer);
            break;
        case DISPLAY_BY_NOTIFICATION:
            NotificationDisplayer notificationDisplayer = new NotificationDisplayer(
                    context);
            e = new DisplayByNotification(data, notificationDisplayer);
            break;
        default:
            e = new DefaultPushEvent(context, data);

            break;
        }

        return e;
    }
}
