/*
 * Launches the scanner activity for a result and passes the decoded text back to the web view.
 * scanCode stores the caller's tag and starts the capture activity with request code 1001. The
 * host must forward onActivityResult to this class. That method matches the code and sends a
 * "scanCode" event carrying the "codedContent" extra and the stored tag. Only one tag is kept, so
 * a second scan started before the first returns replaces the first tag.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.yzq.zxinglibrary.android.CaptureActivity;

/**
 * ActivityScanCode
 *
 */
public class ActivityScanCode extends ActivityBase {

	/**
	 * onActivityResult compares against this code, so results for other requests are ignored here.
	 */
	private final int ACTIVITY_REQEUST_CODE_SCAN = 1001;
	private String WEBVIEW_TAG_SCANCODE = "";

	/******************************************************************************************************
	 * Construct Function
	 *****************************************************************************************************/
	public ActivityScanCode(Activity activity) {
		super(activity);
	}

	/******************************************************************************************************
	 * Service Management
	 *****************************************************************************************************/
	public void scanCode(String tag) {
		WEBVIEW_TAG_SCANCODE = tag;

		Log.d("MDK", "To scan code...");

		Intent intent = new Intent(context, CaptureActivity.class);
		activity.startActivityForResult(intent, ACTIVITY_REQEUST_CODE_SCAN);
	}

	/******************************************************************************************************
	 * System Management
	 *****************************************************************************************************/
	public void onPause() {
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQEUST_CODE_SCAN) {
			String codedContent = "";
			// When the scan is cancelled or returns no data, an empty string is sent with the tag.
			if (resultCode == activity.RESULT_OK && data != null) {
				codedContent = data.getStringExtra("codedContent");
			}
			Log.d("MDK", "ACTIVITY_REQEUST_CODE_SCAN " + codedContent);
			sendWebViewEvent("scanCode", codedContent, WEBVIEW_TAG_SCANCODE);
		}
	}

}
