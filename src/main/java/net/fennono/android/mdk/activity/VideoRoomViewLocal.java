package net.fennono.android.mdk.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.qiniu.droid.rtc.QNLocalSurfaceView;

/**
 * The local (camera) tile of the video room: its surface lies under the user_text label.
 */
public class VideoRoomViewLocal extends VideoRoomView {

	public VideoRoomViewLocal(Context context, AttributeSet attrs) {
		super(context, attrs);
		localSurfaceView = new QNLocalSurfaceView(context);
		// Index 0 puts the surface below the children already added, so the user_text label stays
		// on top.
		addView(localSurfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public QNLocalSurfaceView getSurfaceView() {
		return localSurfaceView;
	}
}
