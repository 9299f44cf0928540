/*
 * Follows a download that fails, then succeeds. The game starts with no known compression
 * extension and no asset server, and a download of a missing file shows the error dialog. Retry
 * with a good URL then fetches from the local asset server, unpacks to /sdcard and tells the
 * engine the game is installed.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dmo.ampslib.DMOAssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesDownloaderTest
{
	@Test
	public void failedDownloadShowsTheErrorDialogAndRetryDownloadsAndUnpacks() throws Exception
	{
		Host.freshStorage();
		// A driver with no compression extension that the downloader knows keeps the URL it is set to.
		Host.extensions = "";
		JellyCar3Activity activity = Host.start(new Intent()).get();
		// No asset server is running yet, so the server list fails; the server is started only
		// after that failure.
		Host.runUntil(() -> Host.logs("JellyCar3").contains("Serverlist finished failed."));
		Host.assetServer();
		String server = System.getProperty(DMOAssetManager.SERVER_PROPERTY) + "/jc3_android/";

		// Cleared so the title check below can only pass on a progress dialog created by this
		// download.
		activity.m_ProgressDialog = null;
		ResourcesDownloader.SERVER_RESOURCE_FILE_URL = server + "missing.zip";
		new ResourcesDownloader(activity).execute();
		Host.runUntil(() -> "ERROR".equals(Host.dialogTitle()));
		assertEquals("Verifying game data", org.robolectric.Shadows.shadowOf(activity.m_ProgressDialog).getTitle());

		ResourcesDownloader.SERVER_RESOURCE_FILE_URL = server + "ATI/jellycarres.zip";
		Host.click("Retry download");
		// The ATI archive's variant file appearing in the card's data folder shows the retry
		// downloaded and unpacked it.
		Host.runUntil(() -> "ATI: ATC textures placeholder\n".equals(Host.read("/sdcard/JellyCar3/Data/Textures/variant.txt")));
		Host.runUntil(() -> Host.engineCalls().contains("NotifyAboutApplicationIsInstalled(1)"));
		assertTrue(Host.served.contains("/jc3_android/ATI/jellycarres.zip"));
	}
}
