/*
 * Plays one video described by intent extras: location, title, a time-to-live and a downloadable
 * flag. The Video helper decides whether the source is a stream. Streams can be handed to an
 * external viewer. Other videos play from a copy on SD storage if one exists, or from the URL
 * otherwise, and the operate button downloads or removes that copy. A registered broadcast
 * receiver calls refresh when a file operation for this video's token completes. Playback position
 * and state are saved and restored across instance recreation, and an optional timer closes the
 * activity.
 */
package com.evmelin.android.edu.tjnkyy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evmelin.android.edu.tjnkyy.data.Video;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class VideoActivity extends Activity {
	private String videoURL;
	private String videoID;
	private String videoTITLE;
	/**
	 * Parsed as an int and passed to postDelayed, so it is read as milliseconds.
	 */
	private String videoTTL;
	private String videoDownloadable;
	private Video dataVideo;

	private VideoView videoView;
	private Button playButton;
	private Button operateButton;
	private Button exitButton;
	private TextView nameTextView;
	private VideoDownloadReceiver videoDownloadReceiver;
	private MagicActivity magicActivity;
	private MagicContext magicContext;
	/**
	 * Keys for the position and playing state stored in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private final String KEY_VIDEO_PROGRESS = "VIDEO_PROGRESS";
	private final String KEY_VIDEO_PLAYING = "VIDEO_PLAYING";
	/**
	 * Selects the button label, the click branch, whether a MediaController is attached and
	 * whether refresh sets a source.
	 */
	private boolean isStreamVideo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		boolean initPass = true;
		dataVideo = new Video(this);
		// Without extras the fields stay null and only an error toast is shown at the end, though
		// listeners are still attached.
		if (bundle == null) {
			initPass = false;
		} else {
			videoURL = bundle.getString("BUNDLE_VIDEOVIEW_LOCATION");
			videoTITLE = bundle.getString("BUNDLE_VIDEOVIEW_TITLE");
			videoTTL = bundle.getString("BUNDLE_VIDEOVIEW_TTL");
			videoDownloadable = bundle.getString("BUNDLE_VIDEOVIEW_DOWNLOADABLE");
			// The token built from title and URL names the cached file and is matched against
			// download broadcasts. An empty token becomes "CANNOT_CACHE".
			videoID = dataVideo.genToken(videoTITLE, videoURL);
			isStreamVideo = dataVideo.isStreamVideo(videoURL);
			videoID = TextUtils.isEmpty(videoID) ? "CANNOT_CACHE" : videoID;
			Log.d(Config.APP_LOG_TAG, "videoID=" + videoID + " videoURL=" + videoURL);
		}

		magicActivity = new MagicActivity(this);
		magicContext = new MagicContext(this);
		magicContext.appStorage("EDU");

		// Final copies so the anonymous listeners below can capture them.
		final String videoId = videoID;// for threads
		final String videoUrl = videoURL;
		final String videoName = videoTITLE;
		int videoTimeout = 0;

		// A null or non-numeric TTL leaves 0, which disables the timeout below.
		try {
			videoTimeout = Integer.parseInt(videoTTL, 10);
		} catch (Exception e) {
			// default =0;
		}

		// Registered here and unregistered in onDestroy. The receiver compares against the id
		// captured at this point.
		videoDownloadReceiver = new VideoDownloadReceiver(videoId);
		IntentFilter videoDownloadFilter = new IntentFilter();
		videoDownloadFilter.addAction("com.evmelin.android.edu.tjnkyy_APP_RECEIVER_FILE_OPERATED");
		registerReceiver(videoDownloadReceiver, videoDownloadFilter);

		videoView = (VideoView) findViewById(R.id.videoview);
		nameTextView = (TextView) findViewById(R.id.videoname);
		exitButton = (Button) findViewById(R.id.header_exit);

		if (exitButton != null) {
			exitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quit();
				}

			});
		}
		if (videoView != null) {
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaplayer) {
					Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onCompletion ");
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
					Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onError " + what);
					// Returning false leaves the error unhandled, so MediaPlayer goes on to call
					// the completion listener.
					return false;
				}
			});
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
					Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onInfo " + what + " " + extra);
					return false;
				}
			});
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaplayer) {
					Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onPrepared ");
				}
			});
		}
		playButton = (Button) findViewById(R.id.header_playBtn);
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The toast wording depends on whether the source is a stream.
					magicActivity.toast(isStreamVideo ? getString(R.string.msg_video_forward) : getString(R.string.msg_video_buffering), true);
					videoView.requestFocus();
					videoView.start();
				}
			});
		}
		operateButton = (Button) findViewById(R.id.operateBtn);
		if (operateButton != null) {
			if (isStreamVideo) {
				operateButton.setText(getString(R.string.btn_video_forward));
			}
			// Only the exact string "true" attaches a handler. Otherwise a non-stream video hides
			// the button, while a stream keeps it visible with no listener.
			if (!TextUtils.isEmpty(videoDownloadable) && videoDownloadable.equals("true")) {
				operateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isStreamVideo) {
							Intent mediaIntent = new Intent("android.intent.action.VIEW");
							String query = (!TextUtils.isEmpty(videoURL) && videoURL.indexOf("?") == -1) ? "?" : "&";
							query = query + "__pwd=" + System.currentTimeMillis();
							mediaIntent.setDataAndType(Uri.parse(videoUrl + query), "video/*");
							startActivity(mediaIntent);
						} else {
							// The button stays disabled until refresh runs again, either from
							// onCreate or from a matching broadcast.
							operateButton.setEnabled(false);
							if (dataVideo.isExisted(videoID)) {
								dataVideo.remove(videoID);
							} else if (dataVideo.download(videoTITLE, videoURL)) {
								magicActivity.toast(getString(R.string.msg_download_doing));
							} else {
								magicActivity.toast(getString(R.string.msg_download_fail));
							}
						}
					}
				});
			} else if (!isStreamVideo) {
				operateButton.setVisibility(View.GONE);
			}
		}

		if (initPass) {
			if (!isStreamVideo) {
				// Only local or downloadable sources get on-screen playback controls.
				videoView.setMediaController(new MediaController(this));
			}
			videoView.requestFocus();
			// refresh sets the video source, and it must run before start so there is something to
			// play.
			refresh();
			// Without a name view, the title is toasted and playback starts at once. With one,
			// playback waits for the play button.
			if (nameTextView == null) {
				magicActivity.toast(videoTITLE, true);
				videoView.start();
			} else {
				nameTextView.setText(videoTITLE);
			}
			// Example: TTL "60000" shows the timeout toast and quits after 60 seconds.
			if (videoTimeout > 0) {
				Handler timer = new Handler();
				timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						// onDestroy nulls magicActivity, so a timer firing after destruction does
						// nothing.
						if (magicActivity != null) {
							magicActivity.toast(getString(R.string.msg_video_timeout), true);
							quit();
						}
					}
				}, videoTimeout);
			}
		} else {
			magicActivity.toast(getString(R.string.msg_bad_parameter), true);
		}
	}

	/**
	 * Result code 10 is reported to the caller for both the exit button and back.
	 */
	private void quit() {
		setResult(10);
		finish();
	}

	public void refresh() {
		// The cached copy lives at the SD path with the video token appended.
		String videoPath = dataVideo.getSDCardPath() + videoID;
		if (operateButton != null) {
		}
		// Stream videos get no source here; the operate button opens them externally instead.
		if (!isStreamVideo) {
			if (dataVideo.isExisted(videoID)) {
				Log.d(Config.APP_LOG_TAG, "Video exists in SD");
				if (operateButton != null) {
					operateButton.setText(getString(R.string.btn_video_remove));
					operateButton.setEnabled(true);
				}
				videoView.setVideoPath(videoPath);
			} else {
				Log.d(Config.APP_LOG_TAG, "Video does NOT exist in SD, " + Uri.parse(videoURL));
				if (operateButton != null) {
					operateButton.setText(getString(R.string.btn_video_download));
					operateButton.setEnabled(true);
				}
				videoView.setVideoURI(Uri.parse(videoURL));
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		int orientation = config.orientation;
		Log.d(Config.APP_LOG_TAG, "VideoActivity:onConfigurationChanged:" + orientation + "[2:1]");
		super.onConfigurationChanged(config);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (videoView != null) {
			int progress = videoView.getCurrentPosition();
			boolean playing = videoView.isPlaying();
			Log.d(Config.APP_LOG_TAG, "VideoActivity:onSaveInstanceState:" + progress + " playing:" + playing);
			out.putInt(KEY_VIDEO_PROGRESS, progress);
			out.putBoolean(KEY_VIDEO_PLAYING, playing);
		}

	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Both keys must be present. A saved position of 0 skips the seek but still applies the
		// play or pause state.
		if (videoView != null && savedState.containsKey(KEY_VIDEO_PROGRESS) && savedState.containsKey(KEY_VIDEO_PLAYING)) {
			int progress = savedState.getInt(KEY_VIDEO_PROGRESS, 0);
			boolean playing = savedState.getBoolean(KEY_VIDEO_PLAYING, false);
			Log.d(Config.APP_LOG_TAG, "VideoActivity:onRestoreInstanceState:" + progress + " playing:" + playing);
			if (progress > 0) {
				videoView.seekTo(progress);
			}
			if (playing) {
				videoView.start();
			} else {
				videoView.pause();
			}
		}
	}

	@Override
	public void onDestroy() {
		if (videoDownloadReceiver != null) {
			// unregisterReceiver throws if the receiver is not registered, so that exception is
			// swallowed.
			try {
				unregisterReceiver(videoDownloadReceiver);
			} catch (Exception e) {
				// catch invalid unregister
			}
		}
		// Cleared so a pending timeout runnable sees null and skips quit().
		magicActivity = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		quit();
	}

	/**
	 * Links download completion back to this screen: it reloads the source and button only when
	 * the broadcast carries this video's token.
	 */
	public class VideoDownloadReceiver extends BroadcastReceiver {
		private String videoId;

		public VideoDownloadReceiver(String videoId) {
			this.videoId = videoId;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Broadcasts without the resource id key, or with another video's id, are ignored.
			if (bundle.containsKey("BUNDLE_DOWNLOAD_RES_ID")) {
				String recivedId = bundle.getString("BUNDLE_DOWNLOAD_RES_ID");
				if (videoId.equals(recivedId)) {
					refresh();
				}
			}

		}
	}
}
