/*
 * Voice recording and playback on top of the shared cache base, which supplies the SD card path
 * where the single temp recording is written. record() configures and starts the held
 * MediaRecorder, getAmplitude() reads its level while it runs, and stop() ends it and swaps in a
 * fresh recorder so record() can run again. play() is a toggle guarded by the isPlaying flag, and
 * every way playback ends sends a "stop_voice" app event, so the UI hears the same signal whether
 * a clip finishes, fails, is stopped, or was never started.
 */
package com.evmelin.android.edu.tjnkyy.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.tjnkyy.Config;
import com.evmelin.android.edu.tjnkyy.Helper;

import java.io.File;
import java.io.IOException;

import net.fennono.android.utils.MagicContext;

public class Voice extends Cachable {

    private final String LOG_TAG = Config.APP_LOG_TAG;

    private Context context;

    private MagicContext magicContext;
    private MediaRecorder mediaRecorder;
    private MediaPlayer player;
    /**
     * True from a successful start until completion, an error or a toggle-off; play() and record()
     * decide their branch from this flag, not from the player itself.
     */
    private boolean isPlaying;

    private final int SETTINGS_SAMPLE_RATE_IN_HZ = 8000;
    private final String SETTINGS_TEMP_FILE = "recording.mp3";

    public Voice(Context context) {
        super(context);
        // Created up front so record() can configure it at once; stop() replaces it after each
        // release.
        this.mediaRecorder = new MediaRecorder();
        this.isPlaying = false;

        this.setCachePath("/sdcard/com.evmelin.android.edu.tjnkyy/voice/cache/");
        this.context = context;

        this.magicContext = new MagicContext(context);
        this.magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
    }

    /**
     * MediaRecorder.getMaxAmplitude reports the peak since the previous call, so polling this
     * gives the level of each interval, e.g. for a meter while recording.
     */
    public double getAmplitude() {
        double val = 0;
        if (this.mediaRecorder != null) {
            val = this.mediaRecorder.getMaxAmplitude();
        }
        return val;
    }

    /**
     * The recorder is released here and a fresh one takes its place, so a later record() on this
     * instance can start again.
     */
    public void stop() {
        try {
            this.mediaRecorder.stop();
            this.mediaRecorder.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mediaRecorder = new MediaRecorder();
    }

    /**
     * While isPlaying is set, any call stops playback whatever the argument is, so calling play
     * twice with the same file starts and then stops it.
     */
    public void play(final String voiceFile) {
        Log.d(LOG_TAG, "To play " + voiceFile + " isPlaying:" + this.isPlaying);
        if (this.isPlaying) {
            if (this.player != null && this.player.isPlaying()) {
                this.player.stop();
                this.player.release();
                this.broadcastPlayerStopped();
            }
            this.isPlaying = false;
        } else {
            // An empty path starts nothing but still broadcasts the stop, so a listener waiting on
            // this call always gets a reply.
            if (!TextUtils.isEmpty(voiceFile)) {
                try {
                    this.player = new MediaPlayer();
                    File file = new File(voiceFile);
                    this.player.setDataSource(file.getAbsolutePath());
                    this.player.prepare();
                    this.player.start();
                    // The flag is set only after start() returns; if setDataSource or prepare
                    // throws, the catch below leaves it false and broadcasts the stop.
                    this.isPlaying = true;
                    // On natural end the player is released and the flag cleared here, so the next
                    // play() call starts a new clip instead of taking the stop branch.
                    this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(LOG_TAG, "onCompletion");
                            broadcastPlayerStopped();
                            player.release();
                            isPlaying = false;
                        }
                    });
                } catch (Exception ex) {
                    this.broadcastPlayerStopped();
                    this.isPlaying = false;
                    ex.printStackTrace();
                }
            } else {
                this.broadcastPlayerStopped();
            }
        }
    }

    private void broadcastPlayerStopped() {
        Helper.emitAppEvent(this.context, "invokeAction", "stop_voice");
    }

    /**
     * Returns true only when the temp path is non-empty and prepare and start both succeed; any
     * exception is logged and gives false.
     */
    public boolean record() {
        boolean success = false;

        final String voiceFile = this.getRecordTempFile();

        if (!TextUtils.isEmpty(voiceFile)) {
            // Because isPlaying is true, play("") takes the stop branch, so a running clip is
            // halted before the microphone is opened.
            if (this.isPlaying) {
                this.play("");
            }

            try {
                // MediaRecorder needs source, then format, then encoder and output settings before
                // prepare(); this order follows that state machine.
                this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                this.mediaRecorder.setAudioSamplingRate(SETTINGS_SAMPLE_RATE_IN_HZ);
                this.mediaRecorder.setOutputFile(voiceFile);

                this.mediaRecorder.prepare();
                this.mediaRecorder.start();

                success = true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return success;
    }

    /**
     * Appends the fixed temp name to the SD card path; an empty SD card path is returned as is,
     * which makes record() do nothing and return false.
     */
    public String getRecordTempFile() {
        String rawFile = this.getSDCardPath();
        if (!TextUtils.isEmpty(rawFile)) {
            rawFile += SETTINGS_TEMP_FILE;
        }
        return rawFile;
    }
}
