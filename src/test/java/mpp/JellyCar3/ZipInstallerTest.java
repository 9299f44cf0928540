/*
 * Unpacks resource archives with ZipInstaller and checks the files it writes, the progress dialog,
 * and the install notice sent to the engine. Setup waits until the server list has failed before
 * each test starts. The tests cover unpacking an archive on external storage, unpacking one
 * bundled in the app's assets, and a missing archive.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZipInstallerTest
{
	JellyCar3Activity activity;

	@Before
	public void setUp()
	{
		Host.freshStorage();
		activity = Host.start(new Intent()).get();
		// Waits for the server list to fail, so that lookup has finished before a test starts.
		Host.runUntil(() -> Host.logs("JellyCar3").contains("Serverlist finished failed."));
		ShadowLog.clear();
		// A static flag outlives a single test in the same JVM, so each test resets it.
		ZipInstaller.fullInstall = false;
	}

	@Test
	public void archiveIsUnpackedWithProgressSkippingEntriesThatEscape() throws IOException
	{
		new File("/sdcard/JellyCar3").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("/sdcard/JellyCar3/jellycarres.zip"));
		for (String entry : new String[] { "Data/a.txt", "../escaped.txt", "Data/sub/b.txt" })
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes("UTF-8"));
		}
		zip.close();
		new ZipInstaller(activity, "/sdcard/JellyCar3", "/sdcard/JellyCar3", false).execute();
		Host.runUntil(() -> Host.engineCalls().contains("NotifyAboutApplicationIsInstalled(0)"));

		assertEquals("Data/sub/b.txt", Host.read("/sdcard/JellyCar3/Data/sub/b.txt"));
		assertTrue(new File("/sdcard/JellyCar3/Data/a.txt").isFile());
		assertFalse(new File("/sdcard/escaped.txt").exists());
		assertEquals("Unpacking game resources...", shadowOf(activity.m_ProgressDialog).getTitle());
		// 66 is two thirds of the three entries, rounded down.
		assertEquals("Unpacking: 66% complete", shadowOf(activity.m_ProgressDialog).getMessage());
		assertFalse(activity.m_ProgressDialog.isShowing());
	}

	@Test
	public void archiveInTheAppsAssetsIsUnpackedToInternalStorage()
	{
		// Reads the archive from the app's assets and unpacks it into internal storage.
		new ZipInstaller(activity, "data/data/mpp.JellyCar3/files", "jellycarres.zip", activity.getAssets()).execute();
		Host.runUntil(() -> Host.engineCalls().contains("NotifyAboutApplicationIsInstalled(0)"));
		assertEquals("setDataStoreageLocation(1, mpp.JellyCar3)", Host.lastCall("setDataStoreageLocation"));
		assertEquals("bundled: textures placeholder shipped in the APK\n",
				Host.read(activity.getFilesDir() + "/Data/Textures/variant.txt"));
	}

	@Test
	public void failureShowsTheErrorInTheDialog()
	{
		// No archive exists at this path, so unpacking is expected to fail.
		new ZipInstaller(activity, "/sdcard/JellyCar3", "/sdcard/nowhere", false).execute();
		Host.runUntil(() -> Host.logs("JellyCar3").contains("ZipInstaller _UnpackGameData false"));
		assertEquals("Error unpacking files !", shadowOf(activity.m_ProgressDialog).getTitle());
		assertEquals("Check for free space on SD card !", shadowOf(activity.m_ProgressDialog).getMessage());
		assertTrue(activity.m_ProgressDialog.isShowing());
	}
}
