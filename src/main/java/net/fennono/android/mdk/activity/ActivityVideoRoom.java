/*
 * Opens the video room screen once camera permission is granted. enter packs the user name, admin
 * flag and room token into an array and hands the array, with the handler, to handlePermission.
 * The handler unpacks the values in the same order and calls enterOperation. enterOperation
 * initializes the RTC environment, then starts VideoRoom with the three values under the public
 * bundle keys, which VideoRoom reads in onCreate.
 */
package net.fennono.android.mdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qiniu.droid.rtc.QNLogLevel;
import com.qiniu.droid.rtc.QNRTCEnv;

import net.fennono.android.mdk.R;

/**
 * ActivityVideoRoom
 *
 */
public class ActivityVideoRoom extends ActivityBase {

	/**
	 * These keys are shared with VideoRoom. The admin flag travels as a string, and VideoRoom
	 * treats "true" in any case as admin.
	 */
	public static final String APP_BUNDLE_DATA_ROOM_TOKEN = "APP_BUNDLE_DATA_ROOM_TOKEN";
	public static final String APP_BUNDLE_DATA_USER_NAME = "APP_BUNDLE_DATA_USER_NAME";
	public static final String APP_BUNDLE_DATA_ROLE_IS_ADMIN = "APP_BUNDLE_DATA_ROLE_IS_ADMIN";

	private final int ACTIVITY_REQEUST_ENTER_VIDEO_ROOM = 1010;

	private Handler videoRoomHandler = null;

	/******************************************************************************************************
	 * Construct Function
	 *****************************************************************************************************/
	public ActivityVideoRoom(Activity activity) {
		super(activity);

		videoRoomHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				if (data != null) {
					String[] params = data.getStringArray("APP_PERMISSION_PARAMS");
					// The indexes must match the order of the array built in enter: user name,
					// admin flag, room token.
					String userName = params[0];
					String roleIsAdmin = params[1];
					String roomToken = params[2];
					enterOperation(userName, roleIsAdmin, roomToken);
				}
				super.handleMessage(msg);
			}
		};
	}

	/******************************************************************************************************
	 * Service Management
	 *****************************************************************************************************/
	public void init() {
		Log.d("MDK", "To init room...");
		// The log level is set before init. Each enterOperation call runs init again.
		QNRTCEnv.setLogLevel(QNLogLevel.INFO);
		QNRTCEnv.init(context);
	}

	public void enter(String userName, String roleIsAdmin, String roomToken) {
		String[] params = new String[] { userName, roleIsAdmin, roomToken };
		String[] permissions = new String[] { Manifest.permission.CAMERA };
		String msg = activity.getString(R.string.msg_err_permission_video_room);
		// When handlePermission returns false, the permission message is shown as a toast and the
		// room is not opened.
		if (!handlePermission(msg, permissions, params, videoRoomHandler)) {
			toast(msg, "true");
		}
	}

	public void enterOperation(String userName, String roleIsAdmin, String roomToken) {
		init();

		Log.d("MDK", "To enter room...");

		Intent intent = new Intent(context, VideoRoom.class);
		Bundle bundle = new Bundle();
		bundle.putString(APP_BUNDLE_DATA_USER_NAME, userName);
		bundle.putString(APP_BUNDLE_DATA_ROLE_IS_ADMIN, roleIsAdmin);
		bundle.putString(APP_BUNDLE_DATA_ROOM_TOKEN, roomToken);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, ACTIVITY_REQEUST_ENTER_VIDEO_ROOM);
	}
}
