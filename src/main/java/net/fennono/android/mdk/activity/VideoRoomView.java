/*
 * Frame layout tile for one participant. It holds the user id it shows, a label text view, and
 * local or remote RTC surface fields. onFinishInflate wires the platform long press to the view
 * itself and looks up the label, so setVisible depends on inflation having finished. A long press
 * forwards the current uid to the listener set through the overload that takes the custom
 * interface. setVisible takes the slot number used by VideoRoom's layout: 0 hides the tile and
 * clears the label, and positive values show it and pick a label colour.
 */
package net.fennono.android.mdk.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qiniu.droid.rtc.QNLocalSurfaceView;
import com.qiniu.droid.rtc.QNRemoteSurfaceView;

import net.fennono.android.mdk.R;

public class VideoRoomView extends FrameLayout implements View.OnLongClickListener {

	/**
	 * The index is the slot number modulo 4, so slots 1, 2, 3 and 4 get lime, teal, pink and
	 * orange.
	 */
	private final int[] bgColors = new int[] { R.color.orange, R.color.lime, R.color.teal, R.color.pink };
	/**
	 * An empty uid marks the tile as free, and VideoRoom.layoutViews hides it.
	 */
	private String uid = "";
	protected Context context;
	private TextView uidText;

	protected QNLocalSurfaceView localSurfaceView;
	protected QNRemoteSurfaceView remoteSurfaceView;

	public interface OnLongClickListener {
		void onLongClick(String uid);
	}

	private OnLongClickListener onLongClickListener;

	public VideoRoomView(@NonNull Context context) {
		super(context);
		this.context = context;
	}

	public VideoRoomView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public QNLocalSurfaceView getLocalSurfaceView() {
		return localSurfaceView;
	}

	public QNRemoteSurfaceView getRemoteSurfaceView() {
		return remoteSurfaceView;
	}

	/**
	 * This overloads View.setOnLongClickListener by parameter type. The call with this in
	 * onFinishInflate resolves to the platform version, because this class implements
	 * View.OnLongClickListener.
	 */
	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	public void setVisible(int visibility) {
		// Negative values also hide the tile, but they take the else branch and still set the
		// label text and colour.
		int visible = visibility > 0 ? View.VISIBLE : View.INVISIBLE;

		if (visibility == 0) {
			uidText.setText("");
		} else {
			uidText.setText(uid);

			int colorIdx = visibility % bgColors.length;
			uidText.setBackgroundColor(getResources().getColor(bgColors[colorIdx]));
		}

		uidText.setVisibility(visible);

		this.setVisibility(visible);
		if (localSurfaceView != null) {
			localSurfaceView.setVisibility(visible);
		}
		if (remoteSurfaceView != null) {
			remoteSurfaceView.setVisibility(visible);
		}
	}

	public boolean onLongClick(View v) {
		if (onLongClickListener != null) {
			onLongClickListener.onLongClick(uid);
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	protected void onFinishInflate() {
		super.onFinishInflate();

		setOnLongClickListener(this);

		uidText = findViewById(R.id.user_text);
	}
}
