/*
 * Builds a text-only AlertDialog from the fields prepared by ADialogBuilder. In two-button mode,
 * the positive button resolves the packet's action Intent when clicked and starts it. The Close
 * button, and the single button in one-button mode, only dismiss the dialog.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

public class NormalDialogBuilder extends ADialogBuilder {

	/**
	 * The builder is static, so each new instance replaces the one shared by all instances.
	 */
	protected static AlertDialog.Builder mBuilder = null;

	public NormalDialogBuilder(Context context, PushDataPacket packet) {
		super(context, packet);
		mBuilder = new AlertDialog.Builder(mContext);
	}

	@Override
	public AlertDialog onBuildDialog() {
		// 设置图标和见按钮
		try {
			if (ADialogBuilder.DIALOF_TYPE_TWO_BUTTON == mBtnType) {
				mBuilder.setTitle(mTitle)
						.setMessage(mContent)
						.setCancelable(false)
						.setPositiveButton(mBtnName,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The intent is built only when the button is pressed, so
										// APacketProcess's app-launch fallback applies to
										// unmatched actions.
										Intent it = APacketProcess.getActionIntent(mPacket);
										excuteAct(it);
									}
								})
						.setNegativeButton(CLOSE,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
				if (mIconResId != 0) {
					mBuilder.setIcon(mContext.getResources().getDrawable(
							mIconResId));
				}

			} else {
				mBuilder.setTitle(mTitle).setMessage(mContent)
						.setNegativeButton(mBtnName, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
				if (mIconResId != 0) {
					mBuilder.setIcon(mContext.getResources().getDrawable(
							mIconResId));
				}
			}
			return mBuilder.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Null intents are ignored. NEW_TASK is added because the context may not be an activity, and
	 * a missing target activity is logged rather than thrown.
	 */
	private void excuteAct(Intent it) {
		if (it != null) {
			try {
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(it);
			} catch (ActivityNotFoundException e) {
				LogUtil.error(e.getMessage());
			}
		}
	}
}
