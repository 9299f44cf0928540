/*
 * Checks that when /sdcard has no free blocks, the bundled data and the downloaded asset go under
 * the app's files directory, and that the free-space check then watches internal storage. Each
 * test clears storage and sets free blocks through Host before starting the activity.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalStorageTest
{
	@Test
	public void withoutRoomOnTheCardDataAndAssetGoToInternalStorage() throws Exception
	{
		Host.freshStorage();
		Host.assetServer();
		// Zero blocks on /sdcard and ROOM (25600 blocks of 4096 bytes) on the data directory leave
		// room only on internal storage.
		Host.storage(0, Host.ROOM);
		JellyCar3Activity activity = Host.start(new android.content.Intent()).get();
		Host.runUntil(() -> Host.engineCalls().contains("NotifyAboutApplicationIsInstalled(1)"));

		File files = activity.getFilesDir();
		assertTrue(new File(files, "Data/levels/level1.txt").isFile());
		assertTrue(new File(files, "AMPScatalog").isFile());
		assertEquals("DXT: DXT-compressed textures placeholder\n", Host.read(files + "/Data/Textures/variant.txt"));
		// The engine must hear location 1, paired with the package name.
		assertEquals("setDataStoreageLocation(1, mpp.JellyCar3)", Host.lastCall("setDataStoreageLocation"));
		assertTrue(!new File("/sdcard/JellyCar3").exists());
	}

	@Test
	public void freeSpaceCheckLooksAtInternalStorageWhereTheDataIs()
	{
		Host.freshStorage();
		Host.storage(0, Host.ROOM);
		JellyCar3Activity activity = Host.start(new android.content.Intent()).get();
		assertTrue(!DemoRenderer.m_DemoRenderer.checkForOOM());
		// Now the card has 25600 free blocks but the data directory only 50, so the check must
		// report a shortage. Had it looked at /sdcard, it would have returned false.
		Host.storage(Host.ROOM, 50);
		assertTrue(DemoRenderer.m_DemoRenderer.checkForOOM());
		Host.runUntil(() -> "Out of space".equals(Host.dialogTitle()));
	}
}
