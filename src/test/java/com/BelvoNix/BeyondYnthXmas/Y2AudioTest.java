/*
 * Tests music through Y2AudioPlayer and sound effects through Y2SoundManagerAndroid against a
 * single asset the test supplies. Music is checked through the MediaPlayer the player holds, using
 * ShadowMediaPlayer's state and completion. Sound effects are checked through RecordingSoundPool's
 * ordered call list.
 */
package com.BelvoNix.BeyondYnthXmas;

import static com.BelvoNix.BeyondYnthXmas.BeyondYnthXmasTest.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class Y2AudioTest {

	/**
	 * This is the only asset name the test APK holds; any other name, such as "missing.ogg", is
	 * not found.
	 */
	private static final String ASSET = "bells.ogg";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Starts the game and gives it one asset. Robolectric here reads no assets of the app's own, so
	 * the asset comes in an APK added to the app's assets, stored uncompressed as openFd needs.
	 * Nothing decodes its bytes: each track lasts one second.
	 */
	@Before
	public void startWithAnAsset() throws IOException {
		BeyondYnthXmasTest.reset();
		Robolectric.buildActivity(BeyondYnthXmas.class).setup();

		byte[] bytes = "not decoded".getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(bytes);
		ZipEntry entry = new ZipEntry("assets/" + ASSET);
		// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
		// rejects it.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(bytes.length);
		entry.setCrc(crc.getValue());
		File apk = folder.newFile("assets.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(entry);
			zip.write(bytes);
		}
		// addAssetPath is a hidden AssetManager method, so it is called by reflection with the
		// APK's path.
		ReflectionHelpers.callInstanceMethod(BeyondYnthXmas.getAppContext().getAssets(), "addAssetPath",
				ClassParameter.from(String.class, apk.getPath()));
		// Every source gets a 1000 ms duration and no preparation delay, so a track completes
		// after one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
	}

	private static MediaPlayer player(Y2AudioPlayer music) {
		// Reads the private player field; play replaces it, so it is read again after each play.
		return ReflectionHelpers.getField(music, "mediaPlayer");
	}

	@Test
	public void musicPlaysPausesResumesStopsAndKeepsItsVolume() {
		Y2AudioPlayer music = new Y2AudioPlayer(7);
		music.setVolume(0.4f);
		music.play(ASSET);
		assertTrue(music.isPlaying());
		assertEquals(0.4f, shadowOf(player(music)).getLeftVolume(), 0);

		music.pause();
		assertFalse(music.isPlaying());
		music.resume();
		assertTrue(music.isPlaying());
		music.stop();
		assertFalse(music.isPlaying());

		music.play("missing.ogg");
		assertFalse(music.isPlaying());
		music.play(ASSET);
		// The volume survives stop and a failed play and reaches the next player.
		assertEquals(0.4f, shadowOf(player(music)).getRightVolume(), 0);

		MediaPlayer first = player(music);
		music.play(ASSET);
		// Playing again releases the previous player, leaving it in END, and starts a new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(music.isPlaying());
	}

	@Test
	public void finishedMusicIsReleasedAndReported() {
		Y2AudioPlayer music = new Y2AudioPlayer(7);
		music.play(ASSET);
		MediaPlayer player = player(music);

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(music.isPlaying());
		// After one second the track ends, the player is released, and the id given to the
		// constructor, 7, is reported to native code.
		assertTrue(nativeCalls().contains("nativeMusicPlayerComplete(7)"));
	}

	@Test
	public void soundsLoadPlayChangeStopPauseAndResume() {
		Y2SoundManagerAndroid sounds = Y2SoundManagerAndroid.getInstance();
		RecordingSoundPool pool = Shadow.extract(sounds.soundPool);

		int bells = sounds.sound_load(ASSET);
		assertNotEquals(0, bells);
		// A missing asset loads as 0.
		assertEquals(0, sounds.sound_load("missing.ogg"));

		int once = sounds.sound_play(bells, 0.5f, 0.25f, 1.5f, false);
		int looped = sounds.sound_play(bells, 1f, 1f, 1f, true);
		sounds.sound_setRate(once, 2f);
		sounds.sound_setVolume(once, 0.1f, 0.2f);
		sounds.sound_stop(looped);
		Y2SoundManagerAndroid.pauseAll();
		Y2SoundManagerAndroid.resumeAll();

		// Each play entry reads sound id, left, right, loop and rate, with false looping as 0 and
		// true as -1; rate, volume and stop name the stream ids that sound_play returned.
		assertEquals(Arrays.asList("play " + bells + " 0.5 0.25 0 1.5", "play " + bells + " 1.0 1.0 -1 1.0",
				"rate " + once + " 2.0", "volume " + once + " 0.1 0.2", "stop " + looped, "autoPause", "autoResume"),
				pool.calls);
	}
}
