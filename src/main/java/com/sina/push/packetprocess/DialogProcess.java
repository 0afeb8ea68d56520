/*
 * Shows a push message as a system-alert dialog. onPreExecute picks the image or plain builder by
 * message type and builds the dialog, and onExecute shows it. onPostExecute quits the calling
 * thread's looper once the dialog is dismissed, or at once if nothing was built. The three methods
 * must run in that order on a thread that has a looper.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.WindowManager;

import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;

public class DialogProcess extends APacketProcess {

	private AlertDialog mDialog;
	private ADialogBuilder mDialogBuilder = null;

	public DialogProcess(Context context, PushDataPacket packet) {
		super(context, packet);
	}

	@Override
	public void onExecute() {
		if (mDialog != null) {
			LogUtil.debug("mdialog show");
			// The system-alert window type lets the dialog appear above other apps without an
			// activity window.
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mDialog.show();
			LogUtil.debug("mdialog show end");
		}
	}

	@Override
	public void onPostExecute() {
		// the calling thread's looper runs only while the dialog is shown
		final Looper looper = Looper.myLooper();
		if (mDialog == null) {
			looper.quitSafely();
		} else {
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					looper.quitSafely();
				}
			});
		}
	}

	@Override
	public void onPreExecute() {
		int type = mPacket.getMPS().getType();

		// Any other message type leaves the builder null, so no dialog is built or shown.
		switch (type) {
		case MPS.TYPE_NORMAL:
			mDialogBuilder = new NormalDialogBuilder(mContext, mPacket);
			break;
		case MPS.TYPE_IMAGE_URL:
			mDialogBuilder = new ImageDialogBuilder(mContext, mPacket);
			break;
		}

		if (mDialogBuilder != null) {
			mDialog = mDialogBuilder.onBuildDialog();
		}
	}

}
