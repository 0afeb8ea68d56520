package com.pili.pldroid.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.pili.pldroid.player.PLMediaPlayer;

/**
 * Stand-in for the PLDroid player's video view: the framework VideoView (setVideoPath, start,
 * stopPlayback are its own) with the PLMediaPlayer listeners adapted to it. An error reaches the
 * listener as the framework's extra code (e.g. -110 for a timeout); the view shows no error dialog.
 */
public class PLVideoView extends VideoView {
    private boolean debugLogging = false;

    public PLVideoView(Context context) {
        super(context);
    }

    public PLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDebugLoggingEnabled(boolean enabled) {
        debugLogging = enabled;
    }

    public void setOnInfoListener(final PLMediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                log("info " + what + ":" + extra);
                return listener.onInfo(new PLMediaPlayer(mp), what, extra);
            }
        });
    }

    public void setOnBufferingUpdateListener(final PLMediaPlayer.OnBufferingUpdateListener listener) {
        // Reaches the player through the view's prepared listener, so this and
        // setOnPreparedListener replace each other, unlike PLDroid, where the two are set apart.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        listener.onBufferingUpdate(new PLMediaPlayer(mediaPlayer), percent);
                    }
                });
            }
        });
    }

    public void setOnErrorListener(final PLMediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log("error " + what + ":" + extra);
                listener.onError(new PLMediaPlayer(mp), extra);
                return true;
            }
        });
    }

    public void setOnCompletionListener(final PLMediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion(new PLMediaPlayer(mp));
            }
        });
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("PLVideoView", message);
        }
    }
}
