/*
 * Checks two rules of the resources downloader: the download URL chosen from the renderer's
 * extension string, and the dialogs shown when there is no network. Each test first starts the
 * game on fresh storage, since both rules work on the started activity and its renderer.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesDownloaderRulesTest
{
	JellyCar3Activity activity;

	@Before
	public void setUp()
	{
		Host.freshStorage();
		activity = Host.start(new Intent()).get();
	}

	@Test
	public void urlFollowsTheGpusTextureCompression()
	{
		// Each pair is an extension string and the folder expected in the URL. For example, dxt1
		// alone gives dxt/jellycarres.zip, while PVRTC, S3TC and ETC1 alone fall back to base.
		String[][] gpus = { { "GL_EXT_texture_compression_dxt1", "dxt" }, { "GL_IMG_texture_compression_pvrtc", "base" },
				{ "GL_ATI_texture_compression_atitc", "ati" }, { "GL_EXT_texture_compression_s3tc", "base" },
				{ "GL_AMD_compressed_ATC_texture", "ati" }, { "GL_OES_compressed_ETC1_RGB8_texture", "base" } };
		for (String[] gpu : gpus)
		{
			Host.renderer(activity).SupportedExtensions = gpu[0];
			// Constructing the downloader is enough to set the static URL; the extension name
			// serves as the failure message.
			new ResourcesDownloader(activity);
			assertEquals(gpu[0], "https://jc3-resources.example/" + gpu[1] + "/jellycarres.zip",
					ResourcesDownloader.SERVER_RESOURCE_FILE_URL);
		}
	}

	@Test
	public void noConnectionShowsRetryAndClose()
	{
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		new ResourcesDownloader(activity).execute();
		Host.runUntil(() -> "Internet connection not detected".equals(Host.dialogTitle()));
		Dialog first = Host.dialog();
		Host.click("Retry download");
		Host.runUntil(() -> "Internet connection not detected".equals(Host.dialogTitle()));
		// Retry must put up a new dialog, not reshow the first one.
		assertNotSame(first, Host.dialog());
		Host.click("Close app");
		assertTrue(activity.isFinishing());
	}
}
