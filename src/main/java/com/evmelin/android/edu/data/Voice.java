/*
 * Records microphone audio to a temporary file and plays audio files, caching voice files in a
 * fixed folder on external storage through Cachable. One MediaRecorder is created with the object
 * and is configured by record. play toggles a single MediaPlayer, and the isPlaying flag decides
 * whether a call starts or stops playback. When playback ends, is stopped while playing, fails or
 * has no path, an "invokeAction" "stop_voice" event is sent.
 */
package com.evmelin.android.edu.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import com.evmelin.android.edu.Config;
import com.evmelin.android.edu.Helper;

import java.io.File;
import java.io.IOException;

import net.fennono.android.utils.MagicContext;

public class Voice extends Cachable {
	private final String LOG_TAG = Config.APP_LOG_TAG;
	
	private MagicContext magicContext;
	private Context context;
	
	private final int SETTINGS_SAMPLE_RATE_IN_HZ = 8000;
	
	private final String SETTINGS_TEMP_FILE = "recording.mp3";

	/**
	 * Created once for each Voice and used by record; stop releases it.
	 */
	private MediaRecorder mediaRecorder = new MediaRecorder();
	private MediaPlayer player;
	
	private boolean isPlaying = false;
	
	public Voice(Context context) {
		super(context);
		
		setCachePath("/sdcard/com.evmelin.android.edu/voice/cache/");
		
		this.context = context;
		magicContext = new MagicContext(context);
		magicContext.appStorage("EDU", Context.MODE_MULTI_PROCESS);
	}
	
	public double getAmplitude() {		
		// MediaRecorder.getMaxAmplitude reports the peak since the previous call, so repeated
		// polling gives the peak for each interval.
		return (mediaRecorder != null ? (double) mediaRecorder.getMaxAmplitude() : 0);
	}
	
	public void stop() {
		try {			
			mediaRecorder.stop();
			mediaRecorder.release();	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void play(String path) {
		// While isPlaying is set, the path is ignored and the call only stops playback, so any
		// second call stops the first clip. The player is released before the stop event is sent.
		Log.d(LOG_TAG, "To play " + path + " isPlaying:" + isPlaying);
		
		if (isPlaying) {
			if (player != null && player.isPlaying()) {
				player.stop();
				player.release();
				
				broadcastPlayerStopped();
			}
			isPlaying = false;
		} else {		
			if (TextUtils.isEmpty(path)) {				
				broadcastPlayerStopped();
			} else {				
				try {
					player = new MediaPlayer();
					
					File f = new File(path);
					player.setDataSource(f.getAbsolutePath());				 
					
					player.prepare();
					player.start();
					
					isPlaying = true;					
					
					// The listener is attached after start. It releases the player and clears
					// isPlaying, so the next play call starts a new player.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.d(LOG_TAG, "onCompletion");
							broadcastPlayerStopped();
							player.release();
							isPlaying = false;
						}
					});				
				} catch (Exception e) {
					broadcastPlayerStopped();
					isPlaying = false;
					e.printStackTrace();
				}
			}
		}
	}
	
	private void broadcastPlayerStopped() {
		Helper.emitAppEvent(context, "invokeAction", "stop_voice");
	}
	
	public boolean record() {		
		String path = getRecordTempFile();
		if (!TextUtils.isEmpty(path)) {
			// play("") while playing only stops the current clip, which frees the audio before
			// recording starts.
			if (isPlaying) {
				play("");
			}
			
			try {
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	            // Uses an MPEG-4 container with AAC at 8000 Hz, written to the temp path. Any
	            // failure is printed and record returns false.
	            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); 
	            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	            mediaRecorder.setAudioSamplingRate(SETTINGS_SAMPLE_RATE_IN_HZ);
	            
	            mediaRecorder.setOutputFile(path);
	            
	            mediaRecorder.prepare();
	            mediaRecorder.start();	            
				
	            return true;
			} catch (IllegalStateException e) {				
				e.printStackTrace();
			} catch (IOException e) {				
				e.printStackTrace();
			} catch (Exception e) {				
				e.printStackTrace();
			} catch (Throwable e) {				
				e.printStackTrace();
			}			
		}
		
		return false;
	}

	public String getRecordTempFile() {
		String path = getSDCardPath();
		// An empty SD card path is returned unchanged, which makes record return false.
		if (!TextUtils.isEmpty(path)) {
			path += SETTINGS_TEMP_FILE;
		}
		
		return path;		
	}
}
