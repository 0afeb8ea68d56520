package com.pili.pldroid.player;

import android.media.MediaPlayer;

/**
 * Stand-in for the PLDroid player: the framework MediaPlayer that widget.PLVideoView plays with,
 * and the listener types the app passes to PLVideoView.
 */
public class PLMediaPlayer {
    private MediaPlayer mediaPlayer;

    public PLMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer plMediaPlayer, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int percent);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer plMediaPlayer, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer plMediaPlayer);
    }
}
