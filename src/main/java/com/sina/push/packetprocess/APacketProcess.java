/*
 * Base for per-packet handlers, which run as onPreExecute, then onExecute, then onPostExecute. It
 * also holds the shared logic that turns a packet's first action into a launch Intent tagged with
 * the message ID. The context is kept in a static field that every constructor assigns. The static
 * getActionIntent therefore uses the context of the most recently created process, and needs one
 * to have been constructed first.
 */
package com.sina.push.packetprocess;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.PreferenceUtil;

public abstract class APacketProcess {

	protected static Context mContext;
	protected PushDataPacket mPacket;

	public APacketProcess(Context context, PushDataPacket packet) {
		mContext = context;
		mPacket = packet;
	}

	public abstract void onPreExecute();

	public abstract void onExecute();

	public abstract void onPostExecute();

	public static Intent getActionIntent(PushDataPacket packet) {
		Intent it = buildActionIntent(packet);
		if (packet != null) {
			// Both extra keys are suffixed with the app ID from preferences. They mark the intent
			// as coming from a push message and carry its message ID.
			it.putExtra("key.notification.from.sina.mps."+ PreferenceUtil.getInstance(mContext).getAppid(), true);
			it.putExtra("key.notification.data.from.sina.mps."+ PreferenceUtil.getInstance(mContext).getAppid(), packet.getMsgID());
		}
		return it;
	}

	private static Intent buildActionIntent(PushDataPacket packet) {
		Intent it = null;
		try {
			ACTS acts = null;
			// Only the first action is used. A null packet or null ACTS list throws here and is
			// caught, which leaves the intent null.
			if (packet.getACTS().size() > 0) {
				acts = packet.getACTS().get(0);
			}

			if (acts != null) {
				String actfun = acts.getFunName();
				if (ACTS.ACT_TYPE_SPEC.equals(actfun)) {
					String pkg = acts.getArgs().get(0);
					String cls = acts.getArgs().get(1);
					it = new Intent();
					it.setClassName(pkg, cls);
					it.putExtras(packet.getExtra());
				} else if (ACTS.ACT_TYPE_MARKET.equals(actfun)) {
					String pkgname = acts.getArgs().get(0);
					if (pkgname == null || pkgname.length() == 0) {
						pkgname = String.valueOf(packet.getAppID());
					}
					it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse("market://details?id=" + pkgname));
				} else if (ACTS.ACT_TYPE_HTML.equals(actfun)) {
					String url = acts.getArgs().get(0);
					it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(url));
				} else if (ACTS.ACT_TYPE_DOWLOAD.equals(actfun)) {
					// Download actions get an empty Intent here. NotificationProcess then rewrites
					// its action, and ImageDialogBuilder handles downloads without calling this.
					it = new Intent();
				} else if (ACTS.ACT_TYPE_SCHEME.equals(actfun)) {
					it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(acts.getArgs().get(0)));
					it.addCategory(Intent.CATEGORY_DEFAULT);
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// An unmatched action, a missing action or a caught error all fall back to launching the
		// app whose package name is stored in preferences. If that lookup fails too, the intent
		// stays null.
		if (it == null) {
			try {
				it = mContext.getPackageManager().getLaunchIntentForPackage(
						PreferenceUtil.getInstance(mContext).getPackageName());
			} catch (Exception e2) {

			}

		}

		return it;
	}
}
