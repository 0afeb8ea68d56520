/*
 * Plays a live video stream full screen from a location passed in the launching intent's extras,
 * with an optional time limit. onCreate reads the location, title and time-to-live extras, sets up
 * the player view and its listeners, and starts playback. A missing extras bundle only shows a
 * bad-parameter toast. The time limit, any player error and the back key all end in quit, which
 * stops playback, sets result code 10 and finishes. onDestroy clears magicActivity so that a
 * timeout firing after teardown does nothing.
 */
package com.evmelin.android.edu;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class VideoLiveActivity extends Activity {
    /**
     * Set to null in onDestroy; the timeout runnable tests it before toasting and quitting.
     */
    private MagicActivity magicActivity;
    private MagicContext magicContext;
    private PLVideoView videoView;

    /**
     * Raw strings from the intent extras; any of them is null when its key is absent.
     */
    private String videoTITLE, videoURL, videoTTL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true whenever the intent carries an extras bundle, whatever keys it holds, and
        // gates all of the playback setup.
        boolean videoViewEnabled = false;

        // Window features must be requested before setContentView, which runs after super.onCreate
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Load video layout
        setContentView(R.layout.video_live);

        // Set Immersive Mode
        ActivityBase.setImmersiveMode(this, "");

        // Get Video URL
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            videoURL = extras.getString("BUNDLE_VIDEOVIEW_LOCATION");
            videoTITLE = extras.getString("BUNDLE_VIDEOVIEW_TITLE");
            videoTTL = extras.getString("BUNDLE_VIDEOVIEW_TTL");
            Log.d(Config.APP_LOG_TAG, "videoTITLE=" + videoTITLE + " videoURL=" + videoURL + " videoTTL=" + videoTTL);
            videoViewEnabled = true;
        }

        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");

        // Play video
        String path = videoURL;
        // VideoTTL
        int videoTTL_i = 0;
        // A missing or non-numeric TTL makes parseInt throw, and the swallowed exception leaves 0,
        // which turns the time limit off. For example "30000" gives a limit of 30000 ms.
        try {
            videoTTL_i = Integer.parseInt(videoTTL, 10);
        } catch (Exception e) {}
        // Video view
        videoView = (PLVideoView) findViewById(R.id.videoview);
        videoView.setDebugLoggingEnabled(true);
        if(videoViewEnabled) {
            if(videoTTL_i > 0) {
                // The Handler is tied to the main looper here, so the runnable runs on the UI
                // thread after videoTTL_i milliseconds, even if the stream is still playing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (magicActivity != null) {
                            magicActivity.toast(getString(R.string.msg_video_timeout), true);
                            quit();
                        }
                    }
                }, videoTTL_i);
            }
            Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onCreate to play " + path);
            videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                    // Only logs the info code and its extra value.
                    Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onInfo " + what + ":" + extra);
                    return false;
                }
            });
            videoView.setOnBufferingUpdateListener(new PLMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int percent) {
                }
            });
            videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
                    Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Error happened, errorCode = " + errorCode);
                    // retry only chooses which toast is shown; every branch below still ends in
                    // quit.
                    boolean retry = false;
                    // Transient faults set retry: connection timeout, stream disconnect, network
                    // IO error, prepare timeout and read-frame timeout. Every other code,
                    // including -1 and unknown ones, counts as invalid. For example -110 logs a
                    // timeout and shows the retry message, while -2 shows the invalid message.
                    switch (errorCode) {
                        case -2:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Invalid URL !");
                            break;
                        case -875574520:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, 404 resource not found !");
                            break;
                        case -111:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Connection refused !");
                            break;
                        case -110:
                            retry = true;
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Connection timeout !");
                            break;
                        case -541478725:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Empty playlist !");
                            break;
                        case -11:
                            retry = true;
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Stream disconnected !");
                            break;
                        case -5:
                            retry = true;
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Network IO Error !");
                            break;
                        case -825242872:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Unauthorized Error !");
                            break;
                        case -2001:
                            retry = true;
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Prepare timeout !");
                            break;
                        case -2002:
                            retry = true;
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Read frame timeout !");
                            break;
                        case -1:
                            // Generic error, nothing extra to log
                            break;
                        default:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, unknown error !");
                            break;
                    }
                    if(retry) {
                        magicActivity.toast(getString(R.string.msg_video_error_retry), true);
                    } else {
                        magicActivity.toast(getString(R.string.msg_video_error_invalid), true);
                    }
                    quit();
                    return false;
                }
            });
            videoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(PLMediaPlayer plMediaPlayer) {
                    // Completion only logs, and the activity stays open until back, the timeout or
                    // an error closes it.
                    Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onCompletion!");
                    return;
                }
            });
            // All listeners are attached before the path is set, so errors raised while opening
            // the stream reach them.
            magicActivity.toast(getString(R.string.msg_video_buffering), true);
            videoView.setVideoPath(path);
            videoView.start();
            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:started");
        } else {
            // Without extras nothing is played, and the activity stays open on an empty view.
            magicActivity.toast(getString(R.string.msg_bad_parameter), true);
        }
    }

    // private functions
    private void releaseVideoview() {
        // Reached from quit and again from onDestroy after quit's finish, so stopPlayback can run
        // twice on the same view.
        if(videoView != null) {
            videoView.stopPlayback();
        }
    }

    private void quit() {
        releaseVideoview();
        // Result code 10 goes back to the caller for every exit through quit: timeout, error or
        // back.
        setResult(10);
        finish();
    }

    // Override functions
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop () {
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onStop");
        super.onStop();
    }

    @Override
    public void onDestroy () {
        // Nulling this makes a still-pending TTL runnable skip its toast and quit once the
        // activity is gone.
        magicActivity = null;
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onDestroy");
        releaseVideoview();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // quit finishes the activity after setting result 10, so super.onBackPressed is not called.
        quit();
    }
}
