/*
 * Plays a stream in a full-screen PLVideoView, taking the URL, title and lifetime from the extras
 * of the starting intent. onCreate reads the extras, registers the player listeners and starts
 * playback. If a positive lifetime was given, a delayed task ends the activity once that time has
 * passed. A timeout, a player error and a back press all exit through quit(), which stops
 * playback, sets result code 10 and finishes. onDestroy clears magicActivity, so a timeout that
 * fires after teardown does nothing.
 */
package com.evmelin.android.edu.tjnkyy;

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

    private PLVideoView videoView;

    private String videoURL;
    private String videoTITLE;
    /**
     * The lifetime arrives as text; onCreate parses it and uses it as the delay in milliseconds
     * for Handler.postDelayed.
     */
    private String videoTTL;
    /**
     * Set to null in onDestroy; the timeout task checks it before acting.
     */
    private MagicActivity magicActivity;
    private MagicContext magicContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be called before setContentView, because a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_live);

        // Becomes false only when the intent has no extras at all; if single keys are missing it
        // stays true and the matching string fields are null.
        boolean initPass = true;
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            initPass = false;
        } else {
            videoURL = bundle.getString("BUNDLE_VIDEOVIEW_LOCATION");
            videoTITLE = bundle.getString("BUNDLE_VIDEOVIEW_TITLE");
            videoTTL = bundle.getString("BUNDLE_VIDEOVIEW_TTL");
            Log.d(Config.APP_LOG_TAG, "videoTITLE=" + videoTITLE + " videoURL=" + videoURL + " videoTTL=" + videoTTL);
        }

        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");

        String videoUrl = videoURL;
        String videoTitle = videoTITLE;
        int videoTtl = 0;
        // A missing or non-numeric lifetime throws here and the exception is swallowed, so the
        // value stays 0 and no timeout is set; "30000" gives a 30-second limit.
        try {
            videoTtl = Integer.parseInt(videoTTL, 10);
        } catch (Exception e) {}

        videoView = (PLVideoView) findViewById(R.id.videoview);
        videoView.setDebugLoggingEnabled(true);

        if (initPass) {
            // Zero or negative values skip the timer; with no braces, this if governs only the
            // postDelayed statement.
            if (videoTtl > 0)

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This is null after onDestroy, so a timer that outlives the activity
                        // neither shows a toast nor calls finish again.
                        if (magicActivity != null) {
                            magicActivity.toast(getString(R.string.msg_video_timeout), true);
                            quit();
                        }
                    }
                }, videoTtl);

            Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onCreate to play " + videoUrl);

            videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra) {
                    Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onInfo " + what + ":" + extra);
                    // The listener only logs each info event together with its extra value.
                    return false;
                }
            });
            videoView.setOnBufferingUpdateListener(new PLMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int i) {}
            });
            videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {

                    // This flag only chooses which toast is shown; every error, retryable or not,
                    // ends the activity through quit().
                    boolean isNeedReconnect = false;

                    Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Error happened, errorCode = " + errorCode);
                    // Codes -110, -11, -5, -2001 and -2002 set the retry flag. Code -1 gets no log
                    // of its own and no flag. Codes not listed fall through to the default log
                    // line.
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
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Connection timeout !");
                            isNeedReconnect = true;
                            break;
                        case -541478725:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Empty playlist !");
                            break;
                        case -11:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Stream disconnected !");
                            isNeedReconnect = true;
                            break;
                        case -5:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Network IO Error !");
                            isNeedReconnect = true;
                            break;
                        case -825242872:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Unauthorized Error !");
                            break;
                        case -2001:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Prepare timeout !");
                            isNeedReconnect = true;
                            break;
                        case -2002:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, Read frame timeout !");
                            isNeedReconnect = true;
                            break;
                        case -1:
                            break;
                        default:
                            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onError, unknown error !");
                            break;
                    }

                    if (isNeedReconnect) {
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
                    Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:onCompletion!");
                }
            });

            magicActivity.toast(getString(R.string.msg_video_buffering), true);
            // The source must be set before start() so the player has something to open.
            videoView.setVideoPath(videoUrl);
            videoView.start();
            Log.e(Config.APP_LOG_TAG, "VideoLiveActivity:started");
        } else {
            // With no extras the player is never started, and the activity stays open on an empty
            // view until the user leaves it.
            magicActivity.toast(getString(R.string.msg_bad_parameter), true);
        }
    }

    /**
     * Guarded against a null view; it can run twice, once from quit() and again from onDestroy
     * after finish().
     */
    private void releaseVideoview() {
        if (videoView != null)
            videoView.stopPlayback();
    }

    /**
     * The shared exit for the timeout, error and back-press paths; result code 10 is handed back
     * to the calling activity.
     */
    private void quit() {
        releaseVideoview();
        setResult(10);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        Log.d(Config.APP_LOG_TAG, "VideoLiveActivity:onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so any timeout task still pending sees null and does nothing.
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
        // super.onBackPressed already finishes the activity; quit() then stops playback and sets
        // the result code.
        super.onBackPressed();
        quit();
    }

}
