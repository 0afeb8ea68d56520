/*
 * Permission module registered under "permission". handle stores the rationale, target handler and
 * a Message carrying args and the requested permissions. It sends that message at once below API
 * 23 or when all are granted, and otherwise requests the missing ones with code 42001.
 * onRequestPermissionResult sends the stored message when every result is granted; otherwise it
 * toasts the rationale and emits "permission.ask" with the denied names. ask is the entry point
 * for the web layer and takes semicolon-separated permission names. Handler and message live in
 * fields, so a second handle call before the first result arrives replaces them.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

import net.fennono.android.mdk.MDK;

public class ActivityPermission extends ActivityBase {

	public static final String APP_MDK_NAMESPACE = "permission";
	public static final String APP_PERMISSION_PARAMS = "APP_PERMISSION_PARAMS";
    public static final String APP_PERMISSION_APPLIED = "APP_PERMISSION_APPLIED";

	/**
	 * Target of the stored message; replaced by each handle call.
	 */
	private Handler PermissionHandler;
	/**
	 * Built by handle and sent either there or later from onRequestPermissionResult.
	 */
	private Message PermissionMessage;
	private Handler askPermissionHandler;
	/**
	 * Permissions passed to the latest requestPermissions call.
	 */
	private String[] PermissionList = {};
	private String PermissionRationale = "";
	private MDK mdk;
	/**
	 * Request code that onRequestPermissionResult matches; results with other codes are ignored.
	 */
	private final int PermissoinRequestCode = 42001;

	public ActivityPermission(Activity activity, MDK mdk) {
		super(activity);
		this.mdk = mdk;
	}

	//useful mdk methods
	public static void checkin(MDK mdk) {
		ActivityPermission permission = new ActivityPermission(mdk.activity, mdk);
		mdk.register(ActivityPermission.APP_MDK_NAMESPACE, permission);
	}


	public boolean handle(String rationale, String[] permissions, String[] args, Handler handler) {
	    // set local values
		this.PermissionRationale = rationale;
		this.PermissionHandler = handler;
		this.PermissionMessage = new Message();
		Bundle bundle = new Bundle();
        bundle.putStringArray(this.APP_PERMISSION_PARAMS, args);
        bundle.putStringArray(this.APP_PERMISSION_APPLIED, permissions);
        this.PermissionMessage.setData(bundle);
		ArrayList<String> applyList = new ArrayList<>();
		// check system version
		// sdk is below marshmallow, just run it
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.PermissionHandler.sendMessage(this.PermissionMessage);
		// sdk is above marshmallow, do check
		} else {
			boolean ask = false;
			for(int i = 0; i < permissions.length; i++) {
				// check any unapplied permission
				if(this.activity.checkSelfPermission(permissions[i])
						!= PackageManager.PERMISSION_GRANTED) {
					// check whether a rationale should be shown
					if(this.activity.shouldShowRequestPermissionRationale(permissions[i])) {
						ask = true;
					}
					applyList.add(permissions[i]);
				}
			}
			if(applyList.size() > 0) {
				// show rational texts
				if(ask == true) {
					this.toast(this.PermissionRationale);
				}
				// apply unapproved permission
				this.PermissionList = applyList.toArray(new String[applyList.size()]);
                this.activity.requestPermissions(this.PermissionList, this.PermissoinRequestCode);

			} else {
                // permission are all granted.
                this.PermissionHandler.sendMessage(this.PermissionMessage);
			}
		}
		// True only when nothing had to be requested, which includes every call below API 23.
		return (applyList.size() == 0);
	}

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// other requestCode
		if(requestCode != this.PermissoinRequestCode) {
			return;
		}
		ArrayList<String> failPermissionList = new ArrayList<>();
		boolean ok = true;
		// Results pair with permissions by index, so failPermissionList gets the names of the
		// denied entries.
		for(int i = 0; i < grantResults.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				failPermissionList.add(permissions[i]);
				ok = false;
			}
		}
		// if ok then call handler
        if(ok) {
            // The same stored message goes out, so the handler sees the args and permission list
            // from the latest handle call.
            this.PermissionHandler.sendMessage(PermissionMessage);
        } else {
			// show rational texts
			if(!TextUtils.isEmpty(this.PermissionRationale)) {
				this.toast(this.PermissionRationale, "true");
			}
			// notify the web view of the denied permissions
            this.sendWebViewEvent("permission.ask", failPermissionList.toString());
        }
    }

    public void ask(String rationale, String permissions) {
        try {
			// For example, "android.permission.CAMERA;android.permission.RECORD_AUDIO" splits into
			// two names.
			String[] perms = permissions.split(";");
			askPermissionHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Once everything is granted the web view gets "permission.ask" with an empty
					// string, while a denial sends the bracketed list, so empty means granted.
					sendWebViewEvent("permission.ask","");
					super.handleMessage(msg);
				}
			};
            // args is null, so the message's params entry is null.
            this.handle(rationale, perms,null,askPermissionHandler);
        } catch(Exception e) {
            e.printStackTrace();
        }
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
