package com.pili.pldroid.player;

import android.media.MediaPlayer;

/**
 * Stand-in for the PLDroid player: what widget.PLVideoView hands its listeners for the framework
 * MediaPlayer it plays with (the app calls nothing on it), and the listener types the app passes
 * to PLVideoView.
 */
public class PLMediaPlayer {
    public PLMediaPlayer(MediaPlayer mediaPlayer) {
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
