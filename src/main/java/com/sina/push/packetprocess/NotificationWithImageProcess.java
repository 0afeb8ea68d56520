/*
 * Shows a push message as a notification with a custom layout that can carry a downloaded
 * background image. onPreExecute reads the title, text, icon and image URL from the packet and
 * loads the bitmap. onExecute builds and posts the notification, taking its id from
 * NotificationProcessManager, so older ones are cancelled once more than 50 have been issued. When
 * the first action's function name equals ACTS.ACT_TYPE_DOWLOAD, a click sends a broadcast
 * carrying the packet instead of starting an activity. A failed bitmap load throws from
 * onPreExecute, so a caller that runs the steps in order posts nothing.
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
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

import java.util.List;

public class NotificationWithImageProcess extends APacketProcess {

    private Context mContext;
    private String mActFuncName;
    private Intent mActionIntent;
    private int mIconResId = 0;
    private NotificationManager mNotificationManager;
    private String mTitle = "";
    private String mContent = "";
    private String mBackGroundUrl = "";
    private Bitmap mBackGroundBitmap;

    public NotificationWithImageProcess(Context context, PushDataPacket packet) {
        super(context, packet);
        this.mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onPreExecute() {

        MPS mps = mPacket.getMPS();
        List<String> args = mps.getTitleArgs();
        // Only the first title argument is used: the array becomes the varargs, so %1$s picks
        // element 0.
        mTitle = String.format("%1$s", args.toArray());
        mContent = mps.getDesc();
        String icon = mps.getIcon();

        if (!TextUtils.isEmpty(icon)) {
            // The extension is dropped, so a name such as "icon.png" is looked up as drawable
            // "icon" in the app's own package; getIdentifier returns 0 when no such drawable
            // exists.
            if (icon.contains(".")) {
                icon = icon.substring(0, icon.indexOf("."));
            }
            mIconResId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":drawable/" + icon, null,
                    null);
        }
        // Falls back to the application icon when the packet named no icon or the named one was
        // not found.
        if (mIconResId == 0) {
            mIconResId = mContext.getApplicationInfo().icon;
        }
        mActionIntent = APacketProcess.getActionIntent(mPacket);
        List<ACTS> acts = mPacket.getACTS();
        if (acts != null && acts.size() > 0) {
            mActFuncName = acts.get(0).getFunName();
        }
        // action "6": the click broadcasts the packet so a dialog is shown
        if (ACTS.ACT_TYPE_DOWLOAD.equals(mActFuncName)) {
            // Builds an action string that ends with the stored appid; the packet travels under
            // the "key.packet" extra, which is the key ShowDialogBroadcastReceiver reads.
            mActionIntent.setAction("com.sina.showdialog.action."
                    + PreferenceUtil.getInstance(mContext).getAppid());
            mActionIntent.putExtra("key.packet", mPacket);
            String imageUrl = mps.getData();
            LogUtil.verbose("NotificationProcess mImageUrl : " + imageUrl);
            Bitmap bitmap = SinaPushUtil.loadBitmap(imageUrl);
            if (bitmap == null) {
                throw new IllegalArgumentException("load bitmap fail");
            }
        }
        mBackGroundUrl = mps.getData();
        // Only a value starting with "http" is fetched as a background; any other non-empty data
        // leaves mBackGroundBitmap null.
        if (mBackGroundUrl != null && mBackGroundUrl.length() > 0) {
            if (mBackGroundUrl.startsWith("http")) {
                LogUtil.verbose("NotificationProcess backGround_ImageUrl : " + mBackGroundUrl);
                this.mBackGroundBitmap = SinaPushUtil.loadBitmap(mBackGroundUrl);
                if (mBackGroundBitmap == null) {
                    throw new IllegalArgumentException("load backGround bitmap fail");
                }
            }
        }
    }

    @Override
    public void onExecute() {

        // Still 0 only if even the application icon was 0; in that case nothing is posted.
        if (mIconResId == 0) {
            return;
        }
        buildNotification();
    }

    private void buildNotification() {
        long when = System.currentTimeMillis();
        @SuppressWarnings("deprecation")
        Notification notification = new Notification(mIconResId, mContent, when);

        if (!TextUtils.isEmpty(mPacket.getMPS().getSound())) {
            String sound = mPacket.getMPS().getSound();
            if (sound.contains(".")) {
                sound = sound.substring(0, sound.indexOf("."));
            }
            int nRawId = mContext.getResources().getIdentifier(mContext.getPackageName() + ":raw/" + sound, null,
                    null);
            // Same extension stripping as the icon; a sound name with no matching raw resource
            // falls back to the system default sound.
            if (nRawId == 0) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + nRawId);
            }
        }

        if (mPacket.getMPS().getVibrate() == 1) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Plain assignment replaces any earlier flags, then show-lights is added: a green LED, 2 s
        // on and 3 s off.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.ledARGB = Color.GREEN;
        notification.ledOffMS = 3000;
        notification.ledOnMS = 2000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        int layoutId = getResIdByName("mps_notification", "layout");
        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(), layoutId);

        // The background image view is set only when resizing yields a bitmap.
        Bitmap background = SinaPushUtil.resizeBitmap(mContext, mBackGroundBitmap);
        if (background != null) {
            remoteView.setImageViewBitmap(getResIdByName("notification_background", "id"), background);
        }
        remoteView.setImageViewResource(getResIdByName("notification_icon", "id"), mIconResId);
        remoteView.setTextViewText(getResIdByName("notification_title", "id"), mTitle);
        remoteView.setTextViewText(getResIdByName("notification_name", "id"), mContent);
        notification.contentView = remoteView;

        // The id serves as both the notification id and the PendingIntent request code, so each
        // notification keeps its own intent instead of replacing another's extras.
        int id = NotificationProcessManager.getInstance(mContext).genenateNotifyId();

        // action "6" is delivered as a broadcast to show the dialog
        if (ACTS.ACT_TYPE_DOWLOAD.equals(mActFuncName)) {
            // One-shot: this broadcast PendingIntent can be sent only once.
            notification.contentIntent = PendingIntent.getBroadcast(mContext, id, mActionIntent,
                    PendingIntent.FLAG_ONE_SHOT);
        } else {
            notification.contentIntent = PendingIntent.getActivity(mContext, id, mActionIntent, 0);
        }

        mNotificationManager.notify(id, notification);

    }

    @Override
    public void onPostExecute() {

    }

    /**
     * Looks up a resource by name and type in the app package; returns 0 when it is missing.
     */
    private int getResIdByName(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
