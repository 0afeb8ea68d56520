/*
 * Shows and updates notifications on behalf of a running Service: one ongoing foreground
 * notification and separate notifications for incoming messages. The shared builder in
 * foreNotificationBuilder marks whether the foreground notification is up. notifyFore creates it
 * on the first call and promotes the service with startForeground, and later calls repost the same
 * id. enfore(false) stops the foreground state and drops the builder, so the next notifyFore
 * starts it afresh. notifyMessage turns a message into a tappable notification, allows sound or
 * vibration at most once per 8 seconds, and records its id so clear() can cancel it.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.evmelin.android.edu.tjnkyy.push.Push;

public class Notifier {
	// /////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	private final int ICON_MESSAGE = R.drawable.ic_message;
	private final int ICON_SERVICE = R.drawable.ic_message;

	/**
	 * IDX_SERVICE_ID is the fixed id of the foreground notification. IDX_MESSAGE_ID replaces the
	 * caller's id when msgFlag is set, so those messages share one slot and each replaces the
	 * last.
	 */
	private final int IDX_SERVICE_ID = 6579;
	private final int IDX_MESSAGE_ID = 6589;
	/**
	 * Minimum gap in milliseconds between notifications that may play sound or vibrate: 8 * 1000 =
	 * 8000.
	 */
	private final long INTERVAL_SOUND = (long) 8 * 1000; // 8 sec

	// /////////////////////////////////////////////////////////////////////////
	// VARIABLES
	private Context context;
	private Service service;
	private NotificationManager notificationManager;
	/**
	 * Null means no foreground notification has been started by this object; notifyFore and enfore
	 * both test it.
	 */
	private NotificationCompat.Builder foreNotificationBuilder;
	/**
	 * Starting at 0 lets the first message always pass the interval check, since now minus 0 is
	 * far above 8000.
	 */
	private long lastSound = 0;
	/**
	 * Stays -1 until the first notifyMessage, so clear() does nothing before then.
	 */
	private int lastMsgId = -1;
	// /////////////////////////////////////////////////////////////////////////
	// METHODS

	public Notifier(Context c, Service srv) {
		context = c;
		service = srv;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * foreNotificationBuilder is left set, so a later notifyFore takes the notify branch rather
	 * than calling startForeground.
	 */
	public void clearUp() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
			service.stopForeground(true);
		}

	}
	
	/**
	 * Cancels only the most recent message id; messages posted earlier under other ids stay
	 * visible.
	 */
	public void clear() {
		if (notificationManager != null  && lastMsgId != -1) {
			notificationManager.cancel(lastMsgId);
		}
	}

	/**
	 * When true, hands off to Push.hello. When false, removes the foreground notification and
	 * nulls the builder so the next notifyFore rebuilds and restarts it.
	 */
	public void enfore(boolean notify) {
		if (notify) {
			Push.hello(context);
		} else {
			if (foreNotificationBuilder != null) {
				service.stopForeground(true);
				foreNotificationBuilder = null;
			}
		}
	}

	public void notifyFore(String id) {
		// Read before the builder is created below, because that creation would otherwise make it
		// false.
		boolean isNotShown = foreNotificationBuilder == null;
		Intent notificationIntent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("B_N_FORE", "TRUE");
		notificationIntent.putExtras(bundle);
		notificationIntent.setFlags((Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// refreshes its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String title = context.getString(R.string.app_name);

		if (isNotShown) {
			// Title, icon and timestamp are set only once; later calls change just the text and
			// the intent.
			foreNotificationBuilder = new NotificationCompat.Builder(context).setContentTitle(title).setSmallIcon(ICON_SERVICE).setWhen(System.currentTimeMillis());
		}

		// A null or empty id shows the login-first string; otherwise the current-user prefix
		// followed by the id.
		String text = TextUtils.isEmpty(id) ? context.getString(R.string.notifi_login_first) : context.getString(R.string.notifi_current_user) + id;
		foreNotificationBuilder.setContentText(text);
		foreNotificationBuilder.setContentIntent(contentIntent);
		// The first call makes the service foreground, and later calls replace the content under
		// the same id.
		if (isNotShown) {
			service.startForeground(IDX_SERVICE_ID, foreNotificationBuilder.build());
		} else {
			if (notificationManager != null) {
				notificationManager.notify(IDX_SERVICE_ID, foreNotificationBuilder.build());
			}
		}
	}

	public void notifyMessage(int id, String token, String msg, String packageName, String entryClass, boolean sound, boolean vibrate, boolean msgFlag) {
		if (msgFlag) {
			id = IDX_MESSAGE_ID;
		}

		Intent notificationIntent = null;

		// Any null, or both equal to "*", falls back to MainActivity. Otherwise, for example
		// package "a.b" with entryClass "Main", the component is a.b/a.b.Main, so entryClass must
		// be relative to the package.
		if (packageName != null && entryClass != null && !(packageName.equals("*") && entryClass.equals("*"))) {
			notificationIntent = new Intent(Intent.ACTION_MAIN, null);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(packageName, packageName + "." + entryClass);
			notificationIntent.setComponent(cn);
		} else {
			notificationIntent = new Intent(context, MainActivity.class);
		}
		notificationIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// HTML markup is stripped first, and the JSON fields below are read from this plain text.
		String plain = Html.fromHtml(msg).toString();
		String name = Helper.getJSONString(plain, "name");
		String type = Helper.getJSONString(plain, "type");
		String msgId = Helper.getJSONString(plain, "id");
		name = TextUtils.isEmpty(name) ? context.getString(R.string.notifi_content_title) : name;
		String content = Helper.getJSONString(plain, "title");
		// Content falls back in order: "title", then "content", then the whole plain text, then
		// the default body string.
		content = TextUtils.isEmpty(content) ? Helper.getJSONString(plain, "content") : content;
		content = TextUtils.isEmpty(content) ? plain : content;
		content = TextUtils.isEmpty(content) ? context.getString(R.string.notifi_content_body) : content;

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		Bundle bundle = new Bundle();
		long when = System.currentTimeMillis();
		// The raw message, markup included, is what the opened activity receives.
		bundle.putString("B_N_MSG", msg);
		bundle.putString("B_N_MID", token);
		bundle.putString("B_N_TYPE", type);
		bundle.putString("B_N_MSGID", msgId);
		notificationIntent.putExtras(bundle);

		// Using the notification id as request code gives each id its own PendingIntent and
		// extras. A repeated id overwrites the earlier extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(context).setSmallIcon(ICON_MESSAGE).setContentTitle(name).setContentText(content).setWhen(when)
				.setContentIntent(contentIntent).build();
		// Plain assignment resets defaults to lights only; sound and vibration are OR-ed in below.
		notification.defaults = Notification.DEFAULT_LIGHTS;

		Long curTimestamp = System.currentTimeMillis();
		// Example: the first message at time t may sound, and one at t+5 s is silent even with
		// sound=true. lastSound advances whenever the check passes, even if both flags are false.
		if ((curTimestamp - lastSound) > INTERVAL_SOUND) {
			if (sound)
				notification.defaults |= Notification.DEFAULT_SOUND;
			if (vibrate)
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			lastSound = curTimestamp;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		lastMsgId = id;

		notificationManager.notify(id, notification);
	}
}
