/*
 * Full-screen activity that joins an RTC room with the token passed by ActivityVideoRoom. It shows
 * the local camera in one view and up to three remote users in others, arranged in a grid.
 * onCreate sizes the views from the real display metrics, configures the manager with the local
 * and remote surfaces, and joins the room. Joining triggers publishing, publishing triggers
 * subscribing to users already publishing, and users who publish later are subscribed as they
 * arrive. Stream callbacks bind or clear user ids on views, and layoutViews places the bound
 * views. A long press zooms one view, and another long press restores the grid.
 */
package net.fennono.android.mdk.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNRTCManager;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteSurfaceView;
import com.qiniu.droid.rtc.QNRoomEventListener;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNVideoFormat;

import java.util.ArrayList;

import net.fennono.android.mdk.MDK;
import net.fennono.android.mdk.R;

public class VideoRoom extends Activity implements QNRoomEventListener {

	private MDK mdk;

	private VideoRoomViewLocal localView = null;
	private VideoRoomViewRemote remoteViewA = null;
	private VideoRoomViewRemote remoteViewB = null;
	private VideoRoomViewRemote remoteViewC = null;
	/**
	 * The order is local, A, B, C. layoutViews assigns slots in this order, and handleRemoteView
	 * picks the first free remote view in this order.
	 */
	private ArrayList<VideoRoomView> roomViews = new ArrayList<VideoRoomView>();
	/**
	 * Non-null while one view is zoomed to full screen.
	 */
	private VideoRoomView topView = null;

	private QNRTCManager qnRtcManager;
	private boolean isHwCodec = false;
	/**
	 * Set as soon as joinRoom is called, so the connect in onResume right after onCreate does not
	 * join a second time.
	 */
	private boolean isRoomJoined = false;
	private boolean isRoleAdmin = false;

	private String roomToken = "";
	private String userName = "";

	private boolean isLocalFullScreen = true;
	/**
	 * Each sub size is half the screen, for example 1080x2340 gives 540x1170 quarter tiles.
	 */
	private int screenWidth = 0;
	private int subScreenWidth = 0;
	private int screenHeight = 0;
	private int subScreenHeight = 0;
	private float screenDensity = 0;

	/******************************************************************************************************
	 * System Management
	 *****************************************************************************************************/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.video_room);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics includes the system bars, which fits the full-screen flag set above.
		wm.getDefaultDisplay().getRealMetrics(dm);
		screenWidth = dm.widthPixels;
		subScreenWidth = screenWidth / 2;
		screenHeight = dm.heightPixels;
		subScreenHeight = screenHeight / 2;
		screenDensity = dm.density;

		mdk = new MDK(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(ActivityVideoRoom.APP_BUNDLE_DATA_ROOM_TOKEN)) {
			roomToken = bundle.getString(ActivityVideoRoom.APP_BUNDLE_DATA_ROOM_TOKEN);
			userName = bundle.getString(ActivityVideoRoom.APP_BUNDLE_DATA_USER_NAME);
			// The "" default keeps a missing flag from failing. "TRUE" also counts as admin.
			isRoleAdmin = bundle.getString(ActivityVideoRoom.APP_BUNDLE_DATA_ROLE_IS_ADMIN, "").equalsIgnoreCase("true");
		}
		// With an empty token, no manager or views are set up. connect and disconnect then do
		// nothing because of their null checks.
		if (TextUtils.isEmpty(roomToken)) {
			mdk.invoke("win.toast", "Room token is invalid");
		} else {
			// create rtc setting
			QNRTCSetting setting = new QNRTCSetting();
			// 使用前置摄像头
			setting.setCameraID(QNRTCSetting.CAMERA_FACING_ID.FRONT)
					.setHWCodecEnabled(isHwCodec) // 是否开启硬编解
					.setScreenCaptureEnabled(false)
					.setVideoPreviewFormat(new QNVideoFormat(480, 640, 20)).setVideoEncodeFormat(new QNVideoFormat(480, 640, 20)); // 视频发布帧
			// 音频发布码率
			setting.setAudioBitrate(100 * 1000);
			// 视频发布码
			setting.setVideoBitrate(600 * 1000);
			// 设置视频的最小码率和最大码
			setting.setBitrateRange(0, 700 * 1000);

			// config rtc room view
			localView = findViewById(R.id.video_room_local);
			// The local view gets the user name as its uid so that layoutViews shows it. Remote
			// views start with "" and stay hidden until a stream is bound to them.
			localView.setUid(userName);
			// The local view is always first in roomViews, so layoutViews lays it out first
			// whenever it has a uid.
			roomViews.add(localView);
			FrameLayout.LayoutParams localLP = (FrameLayout.LayoutParams) localView.getLayoutParams();
			localLP.width = screenWidth;
			localLP.height = screenHeight;
			localView.setLayoutParams(localLP);

			remoteViewA = findViewById(R.id.video_room_remote_a);
			remoteViewB = findViewById(R.id.video_room_remote_b);
			remoteViewC = findViewById(R.id.video_room_remote_c);

			roomViews.add(remoteViewA);
			roomViews.add(remoteViewB);
			roomViews.add(remoteViewC);

			for (VideoRoomView vrv : roomViews) {
				// This is the custom overload, which passes the view's uid to zoomView.
				vrv.setOnLongClickListener(onLongClickListener);
			}

			FrameLayout.LayoutParams remoteALP = (FrameLayout.LayoutParams) remoteViewA.getLayoutParams();
			remoteALP.width = subScreenWidth;
			remoteALP.height = subScreenHeight;
			remoteViewA.setLayoutParams(remoteALP);

			FrameLayout.LayoutParams remoteBLP = (FrameLayout.LayoutParams) remoteViewB.getLayoutParams();
			remoteBLP.width = subScreenWidth;
			remoteBLP.height = subScreenHeight;
			remoteViewB.setLayoutParams(remoteBLP);

			FrameLayout.LayoutParams remoteCLP = (FrameLayout.LayoutParams) remoteViewC.getLayoutParams();
			remoteCLP.width = subScreenWidth;
			remoteCLP.height = subScreenHeight;
			remoteViewC.setLayoutParams(remoteCLP);

			// create rtc manager
			qnRtcManager = new QNRTCManager();
			qnRtcManager.setRoomEventListener(this);
			// 添加远端视图窗口
			qnRtcManager.addRemoteWindow(remoteViewA.getSurfaceView());
			qnRtcManager.addRemoteWindow(remoteViewB.getSurfaceView());
			qnRtcManager.addRemoteWindow(remoteViewC.getSurfaceView());
			// 美颜功能
			QNBeautySetting beautySetting = new QNBeautySetting(0.5f, 0.5f, 0.5f);
			beautySetting.setEnable(true);
			qnRtcManager.setBeauty(beautySetting);
			// initialize rtc manager
			qnRtcManager.initialize(this, setting, localView.getSurfaceView()); // 初始化本地视频
			qnRtcManager.setPreviewEnabled(true); // 开启预览

			connect();
		}
	}

	
	/******************************************************************************************************
	 * Service Management
	 *****************************************************************************************************/
	// 订阅所有user
	private void subscribeAll() {
		// Checks for null because disconnect clears the manager.
		if (null != qnRtcManager) {
			ArrayList<String> userlist = qnRtcManager.getPublishingUserList();
			if (null != userlist) {
				for (String userId : userlist) {
					qnRtcManager.subscribe(userId); // 订阅一个已经发布的用户
				}
			}
		}
	}

	// 连接房间
	private void connect() {
		if (null != qnRtcManager && !isRoomJoined) {
			qnRtcManager.joinRoom(roomToken); // 加入房间
			isRoomJoined = true;
		}
	}

	// 离开房间
	private void disconnect() {
		// After this every view field except roomViews is null, and callbacks that use qnRtcManager
		// without a check would fail.
		if (null != qnRtcManager) {
			// Leaves the room before destroying the manager. Setting the fields to null makes a
			// second call, such as the one from onDestroy after onBackPressed, do nothing.
			qnRtcManager.leaveRoom();
			qnRtcManager.destroy(); // 释放视频资源，之后需重新创建
			qnRtcManager = null;
			localView = null;
			remoteViewA = null;
			remoteViewB = null;
			remoteViewC = null;
		}
	}

	// 加入房间回调
	@Override
	public void onJoinedRoom() {
		if (null != qnRtcManager) {
			// Publishing from this callback ties it to a completed join. onLocalPublished then
			// starts the subscriptions.
			qnRtcManager.publish(); // 发布音视频数据
		}
	}

	// 发布成功回调
	@Override
	public void onLocalPublished() {
		subscribeAll(); // 加入房间后，需要订阅其他流
	}

	// 订阅成功回调
	@Override
	public void onSubscribed(String userId) {
		mdk.invoke("win.toast", "onSubscribed:" + userId, "true");
	}

	// 远端用户发布回调
	@Override
	public void onRemotePublished(String remoteUserId, boolean isAudio, boolean isVideo) {
		// Subscribes to each user who publishes after this client has joined.
		qnRtcManager.subscribe(remoteUserId);
	}

	private VideoRoomView.OnLongClickListener onLongClickListener = new VideoRoomView.OnLongClickListener() {
		@Override
		public void onLongClick(String uid) {
			zoomView(uid);
		}
	};

	/**
	 * On the first long press, the view whose uid matches fills the screen in slot 1, and every
	 * other view is hidden at size 0. If no uid matches, all views are hidden and topView stays
	 * null. Any later long press clears topView and restores the grid.
	 */
	private void zoomView(String uid) {
		if (topView == null) {
			for (VideoRoomView vrv : roomViews) {
				if (uid.equalsIgnoreCase(vrv.getUid())) {
					topView = vrv;
					handleView(topView, 1, 0, 0, screenWidth, screenHeight);
					mdk.invoke("win.toast", "Long click to exit", "true");
				} else {
					handleView(vrv, 0, 0, 0, 0, 0);
				}
			}
		} else {
			topView = null; 
			layoutViews();
		}
	}

	/**
	 * Applies the change through runOnUiThread, so it can be called from RTC callbacks as well as
	 * from UI events. top is the top margin and margin is the start margin. A visibility of 0
	 * hides the view; 1 to 4 also selects the label colour in VideoRoomView.setVisible.
	 */
	private void handleView(VideoRoomView vrv, int visibility, int top, int margin, int width, int height) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) vrv.getLayoutParams();
				lp.width = width;
				lp.height = height;
				lp.topMargin = top;
				lp.setMarginStart(margin);
				vrv.setLayoutParams(lp);

				vrv.setVisible(visibility);
			}
		});
	}

	/**
	 * Views with an empty uid are hidden; the others, in roomViews order, fill slots 1 to 4. With
	 * none shown, nothing is laid out.
	 */
	private void layoutViews() {
		ArrayList<VideoRoomView> showViews = new ArrayList<VideoRoomView>();
		for (VideoRoomView vrv : roomViews) {
			String vrvUid = vrv.getUid();
			if (TextUtils.isEmpty(vrvUid)) {
				handleView(vrv, 0, 0, 0, 0, 0);
			} else {
				showViews.add(vrv);
			}
		}
		int viewCount = showViews.size();
		// Shows a toast with the count on every layout pass.
		mdk.invoke("win.toast", "layoutViews:" + viewCount, "true");
		switch (viewCount) {
		case 1:
			handleView(showViews.get(0), 1, 0, 0, screenWidth, screenHeight);
			break;
		case 2:
			handleView(showViews.get(0), 1, 0, 0, screenWidth, screenHeight);
			// With two views, the second is overlaid on the top-right quarter of the full-screen
			// first view.
			handleView(showViews.get(1), 2, 0, subScreenWidth, subScreenWidth, subScreenHeight);
			break;
		case 3:
		case 4:
			// With three or four views, slots fill quadrants: 1 top-left, 2 top-right, 3
			// bottom-left, 4 bottom-right. At 1080x2340, slot 4 is placed at top 1170 and start
			// 540, with a size of 540x1170.
			handleView(showViews.get(0), 1, 0, 0, subScreenWidth, subScreenHeight);
			handleView(showViews.get(1), 2, 0, subScreenWidth, subScreenWidth, subScreenHeight);
			handleView(showViews.get(2), 3, subScreenHeight, 0, subScreenWidth, subScreenHeight);
			if (viewCount == 4) {
				handleView(showViews.get(3), 4, subScreenHeight, subScreenWidth, subScreenWidth, subScreenHeight);
			}
			break;
		}

	}

	/**
	 * Finds the view bound to remoteUserId and the first free remote view. When adding with no free
	 * view, remote view A is taken over. Returns null when removing an unknown user.
	 */
	private VideoRoomView handleRemoteView(boolean add, String remoteUserId) {
		VideoRoomView targetView = null;
		VideoRoomView emptyView = null;
		for (VideoRoomView vrv : roomViews) {
			String vrvUid = vrv.getUid();
			// The local view is never treated as free. Because of the else-if, an empty view can
			// never be the target. For example, with A holding "u1" and B and C empty, adding "u2"
			// binds B.
			if (TextUtils.isEmpty(vrvUid) && emptyView == null && vrv != localView) {
				emptyView = vrv;
			} else if (remoteUserId.equalsIgnoreCase(vrvUid)) {
				targetView = vrv;
			}
		}
		if (add) {
			if (targetView == null) {
				if (emptyView == null) {
					// Taking over A replaces its previous uid, so the user shown there before
					// loses their view.
					emptyView = remoteViewA;
				}
				// Adding an id that is already bound returns the existing view unchanged.
				emptyView.setUid(remoteUserId);

				targetView = emptyView;
			}
		} else {
			if (targetView != null) {
				targetView.setUid("");
			}
		}

		// Lays out the views again after every call, including a removal of an unknown id.
		layoutViews();

		return targetView;
	}

	/*
	 * 远端用户音视频流添加回调，userId为流所属的用户ID hasAudio, hasVideo分别表示该流中是否含有音频和视频 该回调接口，需要在用户调用joinRoom加入房间时添加成功， 添加了你的音视频流后回调该接口需要返回一个QNRemoteSurfaceView
	 * 给SDK用于渲染对应的流的画面，如果返回null,则对应的流默认不渲染画面
	 */
	@Override
	public QNRemoteSurfaceView onRemoteStreamAdded(String remoteUserId, boolean isAudio, boolean isVideo, boolean isDataStream, boolean isScreen) {
		// When add is true, a view is always chosen because remoteViewA is the fallback. Its
		// remote surface is handed to the SDK for rendering.
		return handleRemoteView(true, remoteUserId).getRemoteSurfaceView();
	}

	/*
	 * 远端用户音视频流移除回调，userId为流所属的用户ID
	 */
	@Override
	public void onRemoteStreamRemoved(String remoteUserId) {
		// The returned view is not used. A removal only clears the uid and triggers a new layout.
		handleRemoteView(false, remoteUserId);
	}

	// 远端用户取消发布回调
	@Override
	public void onRemoteUnpublished(String remoteUserId) {
		// Unsubscribes as soon as the user stops publishing.
		qnRtcManager.unsubscribe(remoteUserId);
	}

	// 远端用户静音回调
	@Override
	public void onRemoteMute(String userId, boolean audioMuted, boolean videoMuted) {
		mdk.invoke("win.toast", "onRemoteMute:" + userId, "true");
	}

	// 远端用户加入房间回调
	@Override
	public void onRemoteUserJoined(String userId) {
	}

	// 远端用户离开房间回调
	@Override
	public void onRemoteUserLeaved(String userId) {
	}

	// 远端用户踢出回调
	@Override
	public void onUserKickedOut(String userId) {
	}

	// 房间状态回调，可以知道当前房间所处状态
	@Override
	public void onStateChanged(QNRoomState qnRoomState) {
	}

	// 错误回调
	@Override
	public void onError(int errorCode, String msg) {
		mdk.invoke("win.toast", "onError:" + msg, "true");
	}

	// 统计回调
	@Override
	public void onStatisticsUpdated(QNStatisticsReport qnStatisticsReport) {
	}

	// 监听 Activity 的生命周期
	@Override
	protected void onResume() {
		super.onResume();
		// Does nothing once joined or after disconnect.
		connect();
	}

	// 重写返回键方法
	@Override
	public void onBackPressed() {

		// Leaves the room before the default back handling finishes the activity.
		disconnect();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		disconnect();
		super.onDestroy();
	}
}
