/*
 * With forceInternal set and the server down, setup copies the data internally. The engine gets
 * location 1, and nothing is made under /sdcard/JellyCar3.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForcedInternalCopyTest
{
	@Test
	public void aForcedInternalCopyKeepsTheDataInternalWhileTheCardHasRoom() throws Exception
	{
		Host.freshStorage();
		Host.assetServer().stop(0);
		// Static flag set before setup, since the copy runs as part of the activity's startup.
		DataExtractor.forceInternal = true;
		Host.build(new Intent()).setup();
		Host.runUntil(() -> Host.logs("JellyCar3").contains("Serverlist finished failed."));
		assertEquals("setDataStoreageLocation(1, mpp.JellyCar3)", Host.lastCall("setDataStoreageLocation"));
		assertFalse(new File("/sdcard/JellyCar3").exists());
	}
}
