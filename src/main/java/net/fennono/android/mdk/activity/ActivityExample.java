/*
 * Sample module registered under "example" that shows how to ask for the camera permission through
 * the "permission" module before carrying on. process wraps its argument in an array and hands it
 * to ActivityPermission.handle along with permissionHandler. When that module reports every
 * permission granted, the handler shows the first param as a long toast; otherwise process toasts
 * a request to grant. The lifecycle overrides are left empty.
 */
package net.fennono.android.mdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.fennono.android.mdk.MDK;

public class ActivityExample extends ActivityBase {

	public static final String APP_MDK_NAMESPACE = "example";
	public static final int APP_ACTIVITY_RESULT_ = 42060;
	private MDK mdk;
	private Handler permissionHandler;

	public ActivityExample(Activity activity, MDK mdk) {
		super(activity);
		this.mdk = mdk;
		// handler run once the requested permissions are granted
		this.permissionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				if(bundle != null) {
					// Reads back the args array that ActivityPermission.handle packed into its
					// message.
					String[] params = bundle.getStringArray(ActivityPermission.APP_PERMISSION_PARAMS);
					ActivityExample.this.toast(params[0], "true");
				}
			}
		};
	}



	public static void checkin(MDK mdk) {
		ActivityExample example = new ActivityExample(mdk.activity, mdk);
		mdk.register(ActivityExample.APP_MDK_NAMESPACE, example);
	}

	public void process(String params) {
		//example of asking permission before create a new page
		String[] param = {params};
		// Casts whatever the mdk holds under "permission"; ActivityPermission.checkin registers
		// itself under that name.
		ActivityPermission permission = (ActivityPermission) mdk.get("permission");
		String[] permissions = {Manifest.permission.CAMERA};
		String rationale = "Please grant permission";
		// True means the message was already sent. False means the message is held until a granted
		// onRequestPermissionResult.
		boolean permit = permission.handle(rationale,permissions,param,permissionHandler);
		if(!permit) {
			//if permission is not granted yet, show a hint
			this.toast("Please grant permission", "true");
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Delegates to the base class so picker and file results are still reported to the web
		// view.
		super.onActivityResult(requestCode, resultCode, data);
	}

	//example for override onPause() or onDestroy()
	@Override
	public void	onPause() {
	}

	@Override
	public void	onResume() {
	}

	@Override
	public void	onDestroy() {
	}

}
