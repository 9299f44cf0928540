/*
 * Checks the storage-full path of the bundled-data copy. The copy fails either when there are no
 * free blocks anywhere or when a directory sits where a data file should be written. In both cases
 * exactly one Storage full dialog must appear, and the engine must never hear the game is
 * installed.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StorageFullTest
{
	@Test
	public void noRoomForTheDataShowsStorageFullAndItsButtonClosesTheGame()
	{
		Host.freshStorage();
		Host.storage(0, 0);
		JellyCar3Activity activity = startUntilTheCopyFails();
		Host.click("Close");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFileThatFailsToWriteEndsTheCopyAsStorageFull()
	{
		Host.freshStorage();
		// mkdirs makes readme.txt a directory, so writing a file of that name fails.
		new File("/sdcard/JellyCar3/Data/readme.txt").mkdirs();
		startUntilTheCopyFails();
	}

	/** Starts the game until the data copy has failed, then checks that it said so once and installed nothing. */
	static JellyCar3Activity startUntilTheCopyFails()
	{
		// setup() creates, starts and resumes the activity without Host.start, whose wait for
		// loaded data would never end here.
		JellyCar3Activity activity = Host.build(new Intent()).setup().get();
		// Also waiting for the copy thread to stop makes the dialog count below final.
		Host.runUntil(() -> "Storage full".equals(Host.dialogTitle()) && !DataExtractor.isRunning);
		int shown = 0;
		// Counts every dialog ever shown that holds the text, not just the one on screen, so a
		// second Storage full dialog fails the check.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (Host.findText(dialog.getWindow().getDecorView(), "Storage full"::equals) != null)
				shown++;
		assertEquals(1, shown);
		assertFalse(Host.engineCalls().contains("NotifyAboutApplicationIsInstalled(0)"));
		return activity;
	}
}
