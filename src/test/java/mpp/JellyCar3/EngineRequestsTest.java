/*
 * Calls the renderer's engine-facing methods and the activity's handler directly and checks what
 * each one does. The effects are an out-of-space dialog, an opened page, a texture lock, progress
 * dialog creation and update, folder creation and delayed events. setUp clears storage. progress
 * builds a handler message with a title, a message prefix and the percent in arg1, sends it and
 * lets the queue run.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineRequestsTest
{
	@Before
	public void setUp()
	{
		Host.freshStorage();
	}

	static void progress(JellyCar3Activity activity, int what, String title, int percent)
	{
		// arg1 carries the percent; the dialog message becomes prefix, percent and a percent sign,
		// so 42 gives "Complete: 42%".
		Message message = Message.obtain(activity.m_handler, what, percent, 0);
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("msg", "Complete: ");
		message.setData(data);
		message.sendToTarget();
		Host.runUntil(() -> true);
	}

	@Test
	public void engineRequestsShowDialogsAndPagesAndLockTextures()
	{
		JellyCar3Activity activity = Host.start(new Intent()).get();
		DemoRenderer renderer = DemoRenderer.m_DemoRenderer;
		// With storage as set up, the check reports no shortage.
		assertFalse(renderer.checkForOOM());
		renderer.OutOfMemory();
		Host.runUntil(() -> "Out of space".equals(Host.dialogTitle()));
		// Dismissing the dialog with OK leaves the activity running.
		Host.click("OK");
		assertFalse(activity.isFinishing());

		renderer.followUsFacebook();
		Host.runUntil(() -> true);
		assertEquals("http://m.social.example/GamePage?id=000000000000000",
				shadowOf(activity).getNextStartedActivity().getDataString());

		activity.m_handler.sendEmptyMessage(JellyCar3Activity.LOCKTEXTURES);
		Host.runUntil(() -> "lockTextureFormat()".equals(Host.lastCall("lockTextureFormat")));

		// Cleared so that CREATEDIALOG builds a new dialog titled from the message.
		activity.m_ProgressDialog = null;
		progress(activity, JellyCar3Activity.CREATEDIALOG, "Saving", 0);
		progress(activity, JellyCar3Activity.UPDATEDIALOG, null, 42);
		assertEquals("Saving", shadowOf(activity.m_ProgressDialog).getTitle());
		assertEquals("Complete: 42%", shadowOf(activity.m_ProgressDialog).getMessage());
		// With a dialog already set, CREATEDIALOG ends with the title Initialize... and 0%, not
		// the given title.
		progress(activity, JellyCar3Activity.CREATEDIALOG, "Saving", 0);
		assertEquals("Initialize...", shadowOf(activity.m_ProgressDialog).getTitle());
		assertEquals("Complete: 0%", shadowOf(activity.m_ProgressDialog).getMessage());
	}

	@Test
	public void outOfSpaceSpeaksTheRegionsLanguage()
	{
		// Locale FRANCE gives the French title for the same out-of-space dialog.
		Locale.setDefault(Locale.FRANCE);
		Host.start(new Intent()).get();
		DemoRenderer.m_DemoRenderer.OutOfMemory();
		Host.runUntil(() -> "Espace insuffisant".equals(Host.dialogTitle()));
	}

	@Test
	public void freeSpaceCheckCountsAnUnmountedCardAsFull()
	{
		Host.start(new Intent()).get();
		// An unmounted card makes the check report out of space and show the dialog. Along the way
		// it asks the engine whether data is stored internally, which answers 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(DemoRenderer.m_DemoRenderer.checkForOOM());
		assertEquals("dataStoredInternal() = 0", Host.lastCall("dataStoredInternal"));
		Host.runUntil(() -> "Out of space".equals(Host.dialogTitle()));
	}

	@Test
	public void foldersAreMadeAndDelayedEventsRunOnTheirOwnThread()
	{
		Host.start(new Intent()).get();
		JellyCar3Activity.EnsureFolderExist("/sdcard/JellyCar3/Saves/Cars");
		assertTrue(new File("/sdcard/JellyCar3/Saves/Cars").isDirectory());
		JellyCar3Activity.ExecuteDelayedEvents();
		// The engine call records the running thread's name, so comparing it with the test thread
		// shows the events ran on another thread.
		Host.runUntil(() -> Host.lastCall("DelayedEventsThread on thread") != null);
		assertNotEquals("DelayedEventsThread on thread(" + Thread.currentThread().getName() + ")",
				Host.lastCall("DelayedEventsThread on thread"));
	}
}
