/*
 * Posts a push message as a status-bar notification. onPreExecute resolves the title, body, icon,
 * action Intent and first action name. onExecute builds the notification with sound, vibration and
 * lights, and posts it under a freshly generated ID; onPostExecute does nothing. For download
 * actions, the Intent becomes a broadcast carrying the whole packet. The image is loaded in
 * advance, so a failed load throws instead of posting.
 */
package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

public class NotificationProcess extends APacketProcess {
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private String mTitle;
	private String mContent;
	private int mIconResId = 0;
	/**
	 * This instance field shadows the static context in APacketProcess; both are given the same
	 * context here.
	 */
	private Context mContext;
	private Intent mIntent;
	private String mActFuncName;

	public NotificationProcess(Context context, PushDataPacket packet) {
		super(context, packet);
		mContext = context;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onPreExecute() {
		MPS mps = mPacket.getMPS();
		int type = mps.getType();
		// 标题
		mTitle = String.format("%1$s", mps.getTitleArgs().toArray());
		// 正文
		if (type == MPS.TYPE_NORMAL) {
			mContent = mps.getData();
		} else {
			mContent = mps.getDesc();
		}
		// 图标
		String icon = mps.getIcon();
		if (!TextUtils.isEmpty(icon)) {
			if (icon.contains(".")) {
				icon = icon.substring(0, icon.indexOf("."));
			}
			mIconResId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + icon, null, null);
		}
		if (mIconResId == 0) {
			mIconResId = mContext.getApplicationInfo().icon;
		}

		mIntent = getActionIntent(mPacket);
		
		if(this.mPacket.getACTS() != null && this.mPacket.getACTS().size() > 0)
		    mActFuncName = mPacket.getACTS().get(0).getFunName();

		// 下载图片dialog action
		if (ACTS.ACT_TYPE_DOWLOAD.equals(mActFuncName)) {
			// The action string is suffixed with the stored app ID, and the packet itself is
			// attached under "key.packet".
			mIntent.setAction("com.sina.showdialog.action."+PreferenceUtil.getInstance(mContext).getAppid());
			mIntent.putExtra("key.packet", mPacket);
			String url = mps.getData();
			LogUtil.verbose("NotificationProcess mImageUrl" + url);
			// The bitmap is loaded only to confirm the image is reachable. A failed load throws
			// out of onPreExecute.
			Bitmap bm = SinaPushUtil.loadBitmap(url);
			if (bm == null) {
				throw new IllegalArgumentException("load bitmap fail");
			}
		}

	}

	@Override
	public void onExecute() {
		// onPreExecute already fell back to the app icon, so this return happens only when that
		// icon is also 0.
		if (mIconResId == 0) {
			return;
		}

		mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(mIconResId).setContentTitle(mTitle).setContentText(mContent).setTicker(mContent);

		int defaults = Notification.DEFAULT_LIGHTS;
		try {
			NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
			style.bigText(mContent);
			mBuilder.setStyle(style);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(mPacket.getMPS().getSound())) {
			String sound = mPacket.getMPS().getSound();
			if (sound.contains(".")) {
				sound = sound.substring(0, sound.indexOf("."));
			}
			// A named sound is looked up as a raw resource after its extension is stripped. If no
			// such resource exists, the system default sound is used.
			int resId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":raw/" + sound, null, null);
			if (resId == 0) {
				defaults |= Notification.DEFAULT_SOUND;
			} else {
				mBuilder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId));
			}
		}

		if (mPacket.getMPS().getVibrate() == 1) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		mBuilder.setAutoCancel(true);
		// Green light, on for 2 seconds and off for 3 seconds.
		mBuilder.setLights(Color.GREEN, 2000, 3000);
		mBuilder.setDefaults(defaults);
		// The same generated ID serves as the PendingIntent request code and the notification ID.
		// Each notification therefore keeps its own intent instead of replacing an earlier one.
		int requestId = NotificationProcessManager.getInstance(mContext).genenateNotifyId();
		PendingIntent pi = null;

		try {
			if (ACTS.ACT_TYPE_DOWLOAD.equals(mActFuncName)) {
				// Download actions fire a one-shot broadcast; all other actions start an activity.
				pi = PendingIntent.getBroadcast(mContext, requestId, mIntent, PendingIntent.FLAG_ONE_SHOT);
			} else {
				pi = PendingIntent.getActivity(mContext, requestId, mIntent, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mBuilder.setContentIntent(pi);

		try {
			mNotificationManager.notify(requestId, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPostExecute() {
	}

}
