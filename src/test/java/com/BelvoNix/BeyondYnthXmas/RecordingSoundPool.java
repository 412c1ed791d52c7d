/*
 * Robolectric shadow of SoundPool that notes each play, rate, volume, stop, autoPause and
 * autoResume as a string in calls, in call order. It answers loads and plays with ids from one
 * shared counter, and tests reach it with Shadow.extract on the game's pool.
 */
package com.BelvoNix.BeyondYnthXmas;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * SoundPool under Robolectric, noting the calls whose work the framework leaves to native code,
 * and handing out ids for loaded sounds and played streams.
 */
@Implements(SoundPool.class)
public class RecordingSoundPool extends ShadowSoundPool {
	final List<String> calls = new ArrayList<String>();
	/**
	 * Starts at 1 so no id is 0, the value Y2AudioTest treats as a failed load; because the
	 * counter is shared, sound ids and stream ids never repeat within one pool.
	 */
	private int nextId = 1;

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		return nextId++;
	}

	@Implementation
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
		calls.add("play " + soundId + " " + left + " " + right + " " + loop + " " + rate);
		return nextId++;
	}

	@Implementation
	protected void setRate(int streamId, float rate) {
		calls.add("rate " + streamId + " " + rate);
	}

	@Implementation
	protected void _setVolume(int streamId, float left, float right) {
		calls.add("volume " + streamId + " " + left + " " + right);
	}

	@Implementation
	protected void stop(int streamId) {
		calls.add("stop " + streamId);
	}

	@Implementation
	protected void autoPause() {
		calls.add("autoPause");
	}

	@Implementation
	protected void autoResume() {
		calls.add("autoResume");
	}
}
