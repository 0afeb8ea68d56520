package net.fennono.android.mdk.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.QNRemoteSurfaceView;

/**
 * A remote user's tile of the video room: its surface lies under the user_text label.
 */
public class VideoRoomViewRemote extends VideoRoomView {

	public VideoRoomViewRemote(Context context, AttributeSet attrs) {
		super(context, attrs);
		remoteSurfaceView = new QNRemoteSurfaceView(context);
		// Index 0 puts the surface below the children already added, so the user_text label drawn
		// over it stays visible.
		addView(remoteSurfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public QNRemoteSurfaceView getSurfaceView() {
		return remoteSurfaceView;
	}
}
