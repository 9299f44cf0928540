/*
 * Exercises the static SoundPlayer calls: music, effects, pausing and recording. Setup clears
 * storage and registers media info for the two sound paths. It then starts the game, initializes
 * the sound subsystem and creates the music player. Tests read the private players by reflection
 * and idle the main looper to move playback time forward.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	static final String MUSIC = "/sdcard/JellyCar3/Data/music.ogg";
	static final String EFFECT = "/sdcard/JellyCar3/Data/boing.ogg";

	ActivityController<JellyCar3Activity> controller;

	@Before
	public void setUp()
	{
		Host.freshStorage();
		for (String file : new String[] { MUSIC, EFFECT })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Host.start(new Intent());
		SoundPlayer.InitializeSubsystem();
		SoundPlayer.MediaPlayerCreate();
	}

	/**
	 * Each channel keeps its MediaPlayer in the private field m_pPlayer.
	 */
	static MediaPlayer player(Object channel) throws ReflectiveOperationException
	{
		return (MediaPlayer) Host.field(channel, "m_pPlayer");
	}

	/**
	 * The music channel is SoundPlayer's private m_MediaPlayer.
	 */
	static MediaPlayer music() throws ReflectiveOperationException
	{
		return player(Host.field(SoundPlayer.GetInstance(), "m_MediaPlayer"));
	}

	@Test
	public void musicPlaysPausesResumesWhereItWasAndStops() throws ReflectiveOperationException
	{
		SoundPlayer.MediaPlayerPlay(-1, MUSIC, true);
		assertTrue(SoundPlayer.MediaPlayerIsPlaying(-1));
		// One second of looper time moves the playing position to 1000 ms.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		SoundPlayer.MediaPlayerSetPaused(-1, true);
		assertTrue(SoundPlayer.MediaPlayerIsPaused(-1));
		assertFalse(SoundPlayer.MediaPlayerIsPlaying(-1));
		SoundPlayer.MediaPlayerSetPaused(-1, false);
		assertTrue(SoundPlayer.MediaPlayerIsPlaying(-1));
		// Pausing at 1000 ms and resuming must keep the position at 1000, both on the player and
		// through SoundPlayer.
		assertEquals(1000, music().getCurrentPosition());
		assertEquals(1000, SoundPlayer.MediaPlayerGetPosition());

		// Playback starts at 20000 ms, so half a second of looper time gives 20500.
		SoundPlayer.MediaPlayerPlayFromPosition(20000, MUSIC, false);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(SoundPlayer.MediaPlayerIsPlaying(-1));
		assertEquals(20500, SoundPlayer.MediaPlayerGetPosition());
		// The seek takes effect once the main looper runs, hence idling before reading 5000.
		SoundPlayer.MediaPlayerSetPosition(5000);
		ShadowLooper.idleMainLooper();
		assertEquals(5000, music().getCurrentPosition());
		SoundPlayer.MediaPlayerStop(-1);
		assertFalse(SoundPlayer.MediaPlayerIsPlaying(-1));
	}

	@Test
	public void effectsAreScaledByTheEffectsVolumeAndMusicKeepsItsVolume() throws ReflectiveOperationException
	{
		int effect = SoundPlayer.SfxPlayerLoadSfx(EFFECT);
		SoundPlayer.SfxPlayerSetVolume(-1, 0.5f);
		SoundPlayer.SfxPlayerPlay(effect, false);
		Object channel = ((java.util.List<?>) Host.field(SoundPlayer.GetInstance(), "m_SFXMediaPlayers")).get(effect);
		assertEquals(0.5f, shadowOf(player(channel)).getLeftVolume(), 0);
		SoundPlayer.SfxPlayerSetVolume(effect, 0.8f);
		// The effects volume of 0.5 set with -1 and this effect's own 0.8 multiply: 0.5 x 0.8 =
		// 0.4 on the channel.
		assertEquals(0.4f, shadowOf(player(channel)).getLeftVolume(), 0.0001f);
		assertTrue(SoundPlayer.SfxPlayerIsPlaying(effect));

		SoundPlayer.MediaPlayerSetVolume(-1, 0.3f);
		SoundPlayer.MediaPlayerPlay(-1, MUSIC, false);
		// Music keeps its own 0.3, unaffected by the effects volume of 0.5 set above.
		assertEquals(0.3f, shadowOf(music()).getLeftVolume(), 0);

		// Play-and-forget sounds go through the SoundPool rather than a channel.
		SoundPlayer.SfxPlayerLoadPlayAndForgetSound(EFFECT);
		SoundPlayer.SfxPlayerPlayAndForget(EFFECT);
		SoundPool pool = (SoundPool) Host.field(SoundPlayer.GetInstance(), "m_SoundPool");
		assertTrue(shadowOf(pool).wasPathPlayed(EFFECT));
	}

	@Test
	public void soundPausesWithTheActivityAndOnAnIncomingCall()
	{
		int effect = SoundPlayer.SfxPlayerLoadSfx(EFFECT);
		SoundPlayer.SfxPlayerPlay(effect, true);
		SoundPlayer.MediaPlayerPlay(-1, MUSIC, true);
		// Pausing the activity must pause both. SoundPlayerOnResume alone then restarts them,
		// without resuming the activity.
		controller.pause();
		assertTrue(SoundPlayer.SfxPlayerIsPaused(effect));
		assertTrue(SoundPlayer.MediaPlayerIsPaused(-1));
		SoundPlayer.SoundPlayerOnResume();
		assertTrue(SoundPlayer.SfxPlayerIsPlaying(effect));
		assertTrue(SoundPlayer.MediaPlayerIsPlaying(-1));

		controller.resume();
		TelephonyManager phone = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call must pause music and effects while the activity stays resumed.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(SoundPlayer.MediaPlayerIsPaused(-1));
		assertTrue(SoundPlayer.SfxPlayerIsPaused(effect));
	}

	@Test
	public void recordingHandsTheMicrophonesBuffersToTheEngine() throws InterruptedException
	{
		SoundPlayer.AudioRecorderStartRecording();
		assertTrue(SoundPlayer.AudioRecorderIsRecording());
		// Waits until the engine log shows a recording buffer handed over.
		Host.runUntil(() -> Host.engineCalls().contains("nativeRecieveRecordingBuffer(buffer, 17640)"));
		SoundPlayer.AudioRecorderStopRecording();
		assertFalse(SoundPlayer.AudioRecorderIsRecording());
		// After that buffer, the record position must be at least 8820, half the 17640 logged
		// above.
		assertTrue(SoundPlayer.AudioRecorderGetRecordPosition() >= 8820);
	}
}
