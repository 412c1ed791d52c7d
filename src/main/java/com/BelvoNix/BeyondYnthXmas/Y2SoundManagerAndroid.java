/*
 * Loads short sound effects from the app's assets into one shared SoundPool, then plays, adjusts
 * and stops them by the ids SoundPool returns. getInstance() creates the single instance lazily,
 * and its constructor also sets the static flag that picks between SoundPool's auto pause and
 * stopping every sound through native code.
 */
package com.BelvoNix.BeyondYnthXmas;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;

public class Y2SoundManagerAndroid {
	
	private static Y2SoundManagerAndroid instance = null;

	private static boolean autoPauseSupported;

	public SoundPool soundPool;
	
	private Y2SoundManagerAndroid() {
		// At most 16 streams play at once, on the music stream; the last argument is the
		// sample-rate converter quality, 0 being the default.
		this.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		
		autoPauseSupported = true;
		
		// for OSes less than 2.2, we need to turn off pause support
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			autoPauseSupported = false;
		}
	}
	
	public static Y2SoundManagerAndroid getInstance() {
		if (instance == null) {
			instance = new Y2SoundManagerAndroid();
		}
		return instance;
	}
	
	private static native void nativeSoundManagerStopAllSounds();
	
	/**
	 * Until an instance exists the flag is still false, so this call takes the native stop branch
	 * rather than autoPause().
	 */
	public static void pauseAll() {
		if(autoPauseSupported) {
			getInstance().soundPool.autoPause();
		} else {
			nativeSoundManagerStopAllSounds(); 
		}
	}
	
	public static void resumeAll() {
		if(autoPauseSupported) {
			getInstance().soundPool.autoResume();
		}
	}
	
	public int sound_load(String filename) {
		int soundId = 0;
		
		AssetManager assetManager = BeyondYnthXmas.getAppContext().getAssets();
		AssetFileDescriptor assetFileDescriptor;
		
		try {
			assetFileDescriptor = assetManager.openFd(filename);
			soundId = this.soundPool.load(
					assetFileDescriptor.getFileDescriptor(),
					assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength(), 
					1);
			assetFileDescriptor.close();
		} catch (IOException ex) {
			// Swallow the exception and do nothing
		}
		
		// Stays 0 when the asset cannot be opened, since the exception is swallowed.
		return soundId;
	}

	public int sound_play(int soundId, float left_volume, float right_volume,
			float rate,
			boolean loop) {
		// SoundPool plays once with a loop value of 0 and repeats until stopped with -1; priority
		// is 0, and the returned stream id is what the channel methods below take.
		int loopMode = 0;
		if (loop) {
			loopMode = -1;
		}
		return this.soundPool.play(soundId, left_volume, right_volume, 0, loopMode, rate);
	}

	public void sound_setRate(int channelId, float rate) {
		this.soundPool.setRate(channelId, rate);
	}

	public void sound_setVolume(int channelId, float left_volume, float right_volume) {
		this.soundPool.setVolume(channelId, left_volume, right_volume);
	}

	public void sound_stop(int channelId) {
		this.soundPool.stop(channelId);
	}
}
