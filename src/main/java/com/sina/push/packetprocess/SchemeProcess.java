/*
 * Opens the intent that a packet's action describes: onPreExecute builds it from the packet, and
 * onExecute starts it as an activity from the given Context.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.content.Intent;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

public class SchemeProcess extends APacketProcess {

    private Intent mIntent;
    private Context mContext;

    public SchemeProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        this.mContext = context;
        LogUtil.debug("SchemeProcess init");
    }

    @Override
    public void onPreExecute() {
        mIntent = APacketProcess.getActionIntent(mPacket);
    }

    @Override
    public void onExecute() {
        // Nothing is started when getActionIntent returned null.
        if (mIntent != null) {
            LogUtil.debug("SchemeProcess open Scheme :" + mIntent.getAction());
            mContext.startActivity(mIntent);
        }

    }

    @Override
    public void onPostExecute() {

    }

}
