/*
 * Maps a packet's display code to the handler that presents it; create returns null for codes that
 * have no handler, and callers take null to mean there is nothing to do.
 */
package com.sina.push.packetprocess;

import android.content.Context;

import com.sina.push.response.PushDataPacket;

public class PacketProcessFactory {
    public static final byte DISPLAY_NOTHING = 0;
    public static final byte DISPLAY_BY_NOTIFICATION = 1;
    public static final byte DISPLAY_BY_DIALOG = 2;
    public static final byte DISPLAY_BY_SMS = 3;
    public static final byte DISPLAY_BY_MMS = 4;
    public static final byte DISPLAY_BY_DIY_NOTIFICATION = 6;
    public static final byte DISPLAY_BY_SCHEME = 7;

    static APacketProcess create(Context context, PushDataPacket packet) {
        // The display value is parsed as a decimal int, so a non-numeric value throws
        // NumberFormatException. Example: "6" selects NotificationWithImageProcess.
        int display = Integer.valueOf(packet.getMPS().getDisplay());
        APacketProcess process = null;
        // Code 0, code 4, code 5 and any other value leave process null.
        switch (display) {
            case DISPLAY_NOTHING:
                break;
            case DISPLAY_BY_NOTIFICATION:
                process = new NotificationProcess(context, packet);
                break;
            case DISPLAY_BY_DIALOG:
                process = new DialogProcess(context, packet);
                break;
            case DISPLAY_BY_SMS:
                process = new SmsProcess(context, packet);
                break;
            case DISPLAY_BY_DIY_NOTIFICATION:
                process = new NotificationWithImageProcess(context, packet);
                break;
            case DISPLAY_BY_SCHEME:
                process = new SchemeProcess(context, packet);
                break;
        }
        return process;
    }

}
