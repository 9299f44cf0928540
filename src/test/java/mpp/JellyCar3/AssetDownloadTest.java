/*
 * On a first start the catalog and then the zip for the DXT variant are fetched and unpacked onto
 * the card. On a second start the catalog is fetched again but the zip is not, as its content is
 * already on the card.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AssetDownloadTest
{
	@Test
	public void theGpusAssetIsDownloadedAndUnpackedThenAlreadyThereOnTheNextStart() throws Exception
	{
		Host.freshStorage();
		Host.assetServer();
		Host.startInstalled();
		assertEquals(Arrays.asList("/jc3_android/catalog", "/jc3_android/DXT/jellycarres.zip"), Host.served);
		assertTrue(new File("/sdcard/JellyCar3/AMPScatalog").isFile());
		assertEquals("DXT: DXT-compressed textures placeholder\n", Host.read("/sdcard/JellyCar3/Data/Textures/variant.txt"));

		// Cleared so the second start's requests and log lines are judged on their own.
		Host.served.clear();
		ShadowLog.clear();
		JellyCar3Activity second = Host.start(new Intent()).get();
		Host.runUntil(() -> !DataExtractor.isRunning);
		// The quick install check is over before this surface comes.
		Host.surface(second);
		// The finish line in the log marks the end of the download pass, after which the served
		// list is complete.
		Host.runUntil(() -> Host.logs("JellyCar3").contains("onAssetDownloadAllFinished"));
		assertTrue(Host.served.contains("/jc3_android/catalog"));
		assertFalse(Host.served.contains("/jc3_android/DXT/jellycarres.zip"));
	}
}
