/*
 * Base for push-message dialogs. The constructor reads the packet's MPS and stores the button
 * mode, button label, title, body text and icon in protected fields. Subclass onBuildDialog
 * implementations turn those fields into an AlertDialog. getActionIntent maps the packet's first
 * ACTS entry to an Intent that subclasses can launch.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

public abstract class ADialogBuilder {

	protected static final String CLOSE = "关闭";
	protected static final String VIEW = "查看";
	protected PushDataPacket mPacket;
	protected Context mContext;
	public static final int DIALOG_TYPE_ONE_BUTTON = 1;
	public static final int DIALOF_TYPE_TWO_BUTTON = 2;
	protected String mBtnName;
	protected int mBtnType;

	protected String mTitle = "";
	protected String mContent = "";
	protected int mIconResId = 0;

	public ADialogBuilder(Context context, PushDataPacket packet) {
		mContext = context;
		mPacket = packet;
		MPS mps = packet.getMPS();
		String txtMsg = mps.getActButton();
		// 如果没有设置，则默认为查看按钮
		if (null == txtMsg) {
			mBtnType = ADialogBuilder.DIALOF_TYPE_TWO_BUTTON;
			mBtnName = VIEW;
		} else {
			// 如果为空，则只有关闭按钮
			if ("".equals(txtMsg)) {
				mBtnType = ADialogBuilder.DIALOG_TYPE_ONE_BUTTON;
				mBtnName = "OK";
			} else {
				mBtnType = ADialogBuilder.DIALOF_TYPE_TWO_BUTTON;
				mBtnName = txtMsg;
			}
		}
		// 标题
		int msgType = mps.getType();
		// Only the first title argument is used: for the arguments ["News","x"] the title is
		// "News". An empty list throws MissingFormatArgumentException out of the constructor.
		mTitle = String.format("%1$s", mps.getTitleArgs().toArray());
		if (msgType == MPS.TYPE_NORMAL) {
			// 消息内容
			mContent = mps.getData();
		} else {
			mContent = mps.getDesc();
		}
		// 图标
		String icon = mps.getIcon();
		if (!TextUtils.isEmpty(icon)) {
			// Strips the extension, so "logo.png" is looked up as the drawable "logo" in the app's
			// own package. getIdentifier returns 0 when no such drawable exists.
			if (icon.contains(".")) {
				icon = icon.substring(0, icon.indexOf("."));
			}

			mIconResId = mContext.getResources().getIdentifier(
					mContext.getPackageName() + ":drawable/" + icon, null,
					null);
		}

		// Falls back to the application icon when the packet names no icon or the named one was
		// not found.
		if (mIconResId == 0) {
			mIconResId = mContext.getApplicationInfo().icon;
		}
	}

	public abstract AlertDialog onBuildDialog();

	protected Intent getActionIntent() {
		try {
			// An empty ACTS list or a too-short args list throws here, and the catch turns that
			// into a null result. An action name that matches no branch also yields null.
			ACTS acts = mPacket.getACTS().get(0);
			if (acts != null) {
				String actfun = acts.getFunName();
				Intent it = null;
				if (ACTS.ACT_TYPE_SPEC.equals(actfun)) {
					String pkg = acts.getArgs().get(0);
					String cls = acts.getArgs().get(1);
					it = new Intent();
					it.setClassName(pkg, cls);
					it.putExtras(mPacket.getExtra());
				} else if (ACTS.ACT_TYPE_MARKET.equals(actfun)) {
					String pkgname = acts.getArgs().get(0);
					if (pkgname == null || pkgname.length() == 0) {
						// With no package argument, the app ID is used as the market id.
						pkgname = String.valueOf(mPacket.getAppID());
					}
					it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse("market://details?id=" + pkgname));
				} else if (ACTS.ACT_TYPE_HTML.equals(actfun)) {
					String url = acts.getArgs().get(0);
					it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(url));
				}
				return it;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
