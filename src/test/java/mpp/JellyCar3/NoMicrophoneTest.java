/*
 * Starts the game in a French locale on a device whose recorder never initializes. It checks that
 * the sound setup tells the engine there is no recorder. Starting a recording must then show the
 * French microphone-failure dialog, and its OK button must close it without finishing the
 * activity.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioRecord;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GLDriver makes glGetString answer Host.extensions; NoMicrophone replaces AudioRecord.getState.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.GLDriver.class, NoMicrophoneTest.NoMicrophone.class })
public class NoMicrophoneTest
{
	/** The device: a recorder that never initializes, as where there is no microphone. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone
	{
		@Implementation
		protected int getState()
		{
			return AudioRecord.STATE_UNINITIALIZED;
		}
	}

	@Test
	public void withoutAMicrophoneRecordingShowsTheRegionsMicrophoneFailedDialog()
	{
		// Set before start, so the dialog text is chosen for France.
		Locale.setDefault(Locale.FRANCE);
		Host.freshStorage();
		JellyCar3Activity activity = Host.start(new Intent()).get();
		SoundPlayer.InitializeSubsystem();
		assertTrue(Host.engineCalls().contains("NoAudioRecord()"));
		SoundPlayer.AudioRecorderStartRecording();
		Host.runUntil(() -> "Échec du microphone".equals(Host.dialogTitle()));
		Host.click("OK");
		assertTrue(Host.dialog() == null || !"Échec du microphone".equals(Host.dialogTitle()));
		assertTrue(!activity.isFinishing());
	}
}
