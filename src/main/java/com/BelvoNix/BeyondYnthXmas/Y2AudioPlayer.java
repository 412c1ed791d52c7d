/*
 * Plays one music track at a time from the app's assets through an Android MediaPlayer and reports
 * the end of each track to native code by its player id. play() replaces any current player with a
 * new one, while pause(), resume(), stop() and setVolume() act on the current player if there is
 * one. The field is cleared before each release, so a null field means nothing is loaded.
 */
package com.BelvoNix.BeyondYnthXmas;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class Y2AudioPlayer implements MediaPlayer.OnCompletionListener {
	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Held apart from the player so that a volume set while idle is applied by the next play();
	 * starts at 1.0, full volume.
	 */
	private float volume;
	private int playerId;
	
	public Y2AudioPlayer(int id) {
		super();
		this.playerId = id;
		this.volume = 1.0f;
	}
	
	private static native void nativeMusicPlayerComplete(int playerId);
	
	public static native void interruptAll();
	
	public static native void resumeAll();

	public boolean isPlaying( ) {
		return this.mediaPlayer == null ? false : this.mediaPlayer.isPlaying();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The field is cleared before the release and before native code is told the track ended,
		// so isPlaying(), pause() and resume() see no player from then on.
		MediaPlayer oldPlayer = this.mediaPlayer;
		this.mediaPlayer = null;
		if (oldPlayer != null) {
			if (oldPlayer.isPlaying()) {
				oldPlayer.stop();
			}
			oldPlayer.release();
		}
		nativeMusicPlayerComplete(this.playerId);
	}
	
	public void pause() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.pause();
		}
	}
	
	public void play(String name) {
		AssetManager assetManager = BeyondYnthXmas.getAppContext().getAssets();
		try {
			AssetFileDescriptor afd = assetManager.openFd(name);
			// Any player already held in the field is stopped and released before it is replaced.
			stop();
			this.mediaPlayer = new MediaPlayer();
			
			// play the asset directly from the APK using its offset and length
			this.mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(),
					afd.getLength());
			
			afd.close();
			this.mediaPlayer.setLooping(false);
			// prepare() is synchronous and loads the asset before start(); an IOException from it
			// goes to the catch below.
			this.mediaPlayer.prepare();
			this.mediaPlayer.setVolume(volume, volume);
			this.mediaPlayer.start();
			
			this.mediaPlayer.setOnCompletionListener(this);
		} catch(IOException ex) {
			// The track cannot be played: a player that could not be prepared is released, not kept.
			if (this.mediaPlayer != null) {
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}
		}
	}
	
	public void resume() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.start();
		}
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
		if (this.mediaPlayer != null) {
			this.mediaPlayer.setVolume(volume, volume);
		}
	}
	
	public void stop() {
		if (this.mediaPlayer != null) {
			MediaPlayer oldPlayer = this.mediaPlayer;
			this.mediaPlayer = null;
			if (oldPlayer.isPlaying()) {
				oldPlayer.stop();
			}
			oldPlayer.release();
			
		}
	}
}
