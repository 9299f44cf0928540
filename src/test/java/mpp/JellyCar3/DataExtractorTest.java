/*
 * With the asset server stopped, a first start copies the bundled data onto the card under a
 * progress dialog, then asks for the asset list, which fails. The test waits for that failure
 * line, then checks the copied files. It also checks that the Initialize... dialog was shown and
 * dismissed. Finally it checks the engine calls for the storage location and their order.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DataExtractorTest
{
	@Test
	public void bundledDataIsCopiedToExternalStorageThenTheAssetsAreAskedFor() throws Exception
	{
		Host.freshStorage();
		// Stopping the freshly started server makes the list request fail, which gives a fixed log
		// line to wait for.
		Host.assetServer().stop(0);
		Host.start(new Intent());
		Host.runUntil(() -> Host.logs("JellyCar3").contains("Serverlist finished failed."));

		for (String copied : new String[] { "readme.txt", ".nomedia", "levels/level1.txt" })
			assertTrue(copied, new File("/sdcard/JellyCar3/Data/" + copied).isFile());
		Dialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog)
				progress = dialog;
		assertEquals("Initialize...", shadowOf(progress).getTitle());
		assertFalse(progress.isShowing());
		List<String> calls = Host.engineCalls();
		// Location 0 is the card: the move and forced-internal tests pair 1 with data kept off the
		// card.
		assertTrue(calls.contains("setDataStoreageLocation(0, mpp.JellyCar3)"));
		// The install notice must come before the last directory setup.
		assertTrue(calls.indexOf("NotifyAboutApplicationIsInstalled(0)") < calls.lastIndexOf("SetUpApplicationDirectorys()"));
	}
}
