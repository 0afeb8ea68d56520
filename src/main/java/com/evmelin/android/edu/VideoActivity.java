/*
 * Plays one video described by intent extras. onCreate reads the extras and derives a cache id
 * through Video. It registers VideoDownloadReceiver for file-operation broadcasts, wires the
 * buttons, then calls refresh, which chooses the cached SD file or the remote URI for non-stream
 * videos and updates the operate button label. For downloadable videos the operate button toggles
 * between download and remove for local videos, and opens stream URLs in an external player. Each
 * matching broadcast runs refresh again. An optional TTL closes the screen after a delay, and
 * position and playing state are kept across recreation in the saved instance bundle.
 */
package com.evmelin.android.edu;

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
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evmelin.android.edu.data.Video;

import net.fennono.android.utils.MagicActivity;
import net.fennono.android.utils.MagicContext;

public class VideoActivity extends Activity {
    /**
     * Keys for the position and playing flag written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private final String KEY_VIDEO_PROGRESS = "VIDEO_PROGRESS";
    private final String KEY_VIDEO_PLAYING = "VIDEO_PLAYING";
    private MagicActivity magicActivity = null;
    private ImageButton exitButton = null;
    private Button playButton = null;
    private Button operateButton = null;
    private VideoView videoView = null;
    private TextView nameTextView = null;
    private MagicContext magicContext = null;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private VideoDownloadReceiver videoDownloadReceiver = null;

    /* Variables */
    private String videoTITLE = null;
    private String videoURL = null;
    /**
     * Parsed in onCreate into a millisecond delay, where -1 has a special meaning.
     */
    private String videoTTL = null;
    /**
     * Compared with the exact string "true" to decide whether the operate button acts.
     */
    private String videoDownloadable = null;

    /* Others */
    private boolean isStreamVideo = false;
    private Video dataVideo = null;
    /**
     * Used as the cache file name appended to the SD path and matched against the id in download
     * broadcasts.
     */
    private String videoID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        ActivityBase.setImmersiveMode(VideoActivity.this, "");
        Bundle bundle = getIntent().getExtras();
        // Stays false without extras. Then the views are still wired, but only a bad-parameter
        // toast follows.
        boolean isAllowed = false;
        dataVideo = new Video(this);

        if (bundle!= null){
            videoURL = bundle.getString("BUNDLE_VIDEOVIEW_LOCATION");
            videoTITLE = bundle.getString("BUNDLE_VIDEOVIEW_TITLE");
            videoTTL = bundle.getString("BUNDLE_VIDEOVIEW_TTL");
            videoDownloadable = bundle.getString("BUNDLE_VIDEOVIEW_DOWNLOADABLE");
            videoID = dataVideo.genToken(videoTITLE, videoURL);
            isStreamVideo = dataVideo.isStreamVideo(videoURL);
            // An empty generated id is replaced by a fixed placeholder, so the path and broadcast
            // comparisons never work on null.
            videoID = TextUtils.isEmpty(videoID) ? "CANNOT_CACHE" : videoID; // give default video ID.
            Log.d(Config.APP_LOG_TAG, "videoID=" + videoID + " videoURL=" + videoURL);
            isAllowed = true;
        }

        magicActivity = new MagicActivity(this);
        magicContext = new MagicContext(this);
        magicContext.appStorage("EDU");
        String cacheId = videoID;
        String streamUrl = videoURL;
        // ttl stays 0 when the extra is missing or not numeric, since parseInt throws on both.
        // That disables the timeout and the autostart below.
        int ttl = 0;
        try {
            ttl = Integer.parseInt(videoTTL, 10);
        } catch (Exception ex) {

        }

        // The receiver holds this video's id so it reacts only to broadcasts about this video.
        videoDownloadReceiver = new VideoDownloadReceiver(cacheId);
        IntentFilter filterReceive = new IntentFilter();
        filterReceive.addAction("com.evmelin.android.edu_APP_RECEIVER_FILE_OPERATED");
        registerReceiver(videoDownloadReceiver, filterReceive);

        videoView = (VideoView) findViewById(R.id.videoview);
        nameTextView = (TextView) findViewById(R.id.videoname);
        exitButton = (ImageButton) findViewById(R.id.header_exit);
        // The exit button is optional; quit reports result code 10 to the caller.
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { quit(); }
            });
        }
        
        if (videoView!=null) {
            // These listeners only log. Returning false from onError and onInfo leaves the default
            // VideoView handling in place.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onCompletion ");
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int mediaError, int errorCode) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onError " + mediaError);
                    return false;
                }
            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int infoID, int errorCode) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onInfo " + infoID + " " + errorCode);
                    return false;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d(Config.APP_LOG_TAG, "[VideoActivity] videoView.onPrepared ");
                }
            });
        }

        playButton = (Button) findViewById(R.id.header_playBtn);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toast tells stream users the video will be forwarded and other users
                    // that it is buffering; either way the built-in view starts playback.
                    magicActivity.toast(getString((isStreamVideo) ?
                            R.string.msg_video_forward : R.string.msg_video_buffering), true);
                    videoView.requestFocus();
                    videoView.start();
                }
            });
        }
        operateButton = (Button) findViewById(R.id.operateBtn);
        //download && forward
        if (operateButton != null) {
            if (isStreamVideo) operateButton.setText(getString(R.string.btn_video_forward));
            // Clicks are wired only when the extra is exactly "true". Otherwise a non-stream video
            // hides the button, while a stream video keeps it visible with no action.
            if ((!TextUtils.isEmpty(videoDownloadable)) && (videoDownloadable.equals("true"))) {
                operateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isStreamVideo) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String separator = (TextUtils.isEmpty(videoURL) ||
                                          videoURL.indexOf("?")!=-1) ? "&" : "?";
                            String url = streamUrl + separator + "__pwd=" +
                                         System.currentTimeMillis();
                            intent.setDataAndType(Uri.parse(url), "video/*");
                            startActivity(intent);
                        } else {
                            // Disabled until refresh re-enables it, which happens when a matching
                            // file-operation broadcast arrives.
                            operateButton.setEnabled(false);
                            // A cached copy is removed; otherwise a download is started, and the
                            // toast reports whether it started.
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
            } else if (!isStreamVideo) operateButton.setVisibility(View.GONE);
        }
        
        if (isAllowed) {
            // Stream videos get no MediaController.
            if (!isStreamVideo) {
                videoView.setMediaController(new MediaController(this));
            }
            videoView.requestFocus();
            refresh();
            // Without a name view the title is shown as a toast and playback starts at once.
            // Otherwise the title fills the view and playback waits for the play button or
            // ttl==-1.
            if (nameTextView == null) {
                magicActivity.toast(videoTITLE, true);
                videoView.start();
            } else {
                nameTextView.setText(videoTITLE);
            }            
            // A positive ttl is a delay in milliseconds, so 30000 closes the screen after 30
            // seconds. The runnable checks magicActivity because onDestroy nulls it, which makes a
            // late run do nothing. A ttl of -1 autostarts playback only when the layout has a play
            // button.
            if (ttl>0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (magicActivity!=null) {
                            magicActivity.toast(getString(R.string.msg_video_timeout), true);
                            quit();
                        }
                    }
                },  ttl);
            } else if (ttl==-1 && playButton!=null) videoView.start();
        } else magicActivity.toast(getString(R.string.msg_bad_parameter), true);
    }

    private void quit(){
        setResult(10);
        finish();
    }

    public void refresh(){
        // The SD path and id are joined with no separator, so getSDCardPath must end with one.
        String videoPath = dataVideo.getSDCardPath() + videoID;
        if (!isStreamVideo) {
            if (dataVideo.isExisted(videoID)) {
                Log.d(Config.APP_LOG_TAG, "Video exists in SD");
                if (operateButton != null) {
                    operateButton.setText(getString(R.string.btn_video_remove));
                    operateButton.setEnabled(true);
                }
                // A cached copy plays from the file and the button offers removal; otherwise the
                // remote URI plays and the button offers download.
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

    public void onConfigurationChanged(Configuration configuration) {
        Log.d(Config.APP_LOG_TAG, "VideoActivity:onConfigurationChanged:" + configuration.orientation + "[" + Configuration.ORIENTATION_LANDSCAPE + ":" + Configuration.ORIENTATION_PORTRAIT + "]");    
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (videoView!=null) {
            // The position is in milliseconds and is stored even when playback is paused.
            int position = videoView.getCurrentPosition();
            boolean playing = videoView.isPlaying();
            Log.d(Config.APP_LOG_TAG, "VideoActivity:onSaveInstanceState:" + position + " playing:" + playing);
            outState.putInt(KEY_VIDEO_PROGRESS, position);
            outState.putBoolean(KEY_VIDEO_PLAYING, playing);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // State is applied only when both keys were saved. A position of 0 skips the seek, and the
        // playing flag decides between start and pause.
        if (videoView!=null && savedInstanceState.containsKey(KEY_VIDEO_PROGRESS) && savedInstanceState.containsKey(KEY_VIDEO_PLAYING)) {
            int position = savedInstanceState.getInt(KEY_VIDEO_PROGRESS, 0);
            boolean playing = savedInstanceState.getBoolean(KEY_VIDEO_PLAYING, false);
            Log.d(Config.APP_LOG_TAG, "VideoActivity:onRestoreInstanceState:" + position + " playing:" + playing);
            if (position>0) videoView.seekTo(position);
            if (playing) videoView.start(); else videoView.pause();
        }
    }

    @Override
    public void onDestroy(){
        if (videoDownloadReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered, so the exception
                // is swallowed to let destruction continue.
                unregisterReceiver(videoDownloadReceiver);
            } catch (Exception ex) {

            }
        }
        // Nulling this makes a pending TTL runnable skip its toast and quit.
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
     * Ignores broadcasts whose BUNDLE_DOWNLOAD_RES_ID differs from the id captured at
     * construction. A match runs refresh, which switches between the cached and remote source and
     * re-enables the operate button.
     */
    public class VideoDownloadReceiver extends BroadcastReceiver {
        private String videoId = "";
        public VideoDownloadReceiver(String id) {
            videoId = id;
        }
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("BUNDLE_DOWNLOAD_RES_ID") &&
                    (videoId.equals(bundle.getString("BUNDLE_DOWNLOAD_RES_ID")))) {
                refresh();
            }
        }
    }
}
