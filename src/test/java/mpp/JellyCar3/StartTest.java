/*
 * Checks what the activity does as it starts: what it tells the engine, the region chosen from the
 * default locale, and the density reported for a screen. It also checks the store name and link
 * chosen from the launchType extra, and the removal of a data folder marked safe to delete. The
 * looped tests build and create a fresh activity for each case, then read the activity's static
 * fields.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Before
	public void setUp()
	{
		Host.freshStorage();
	}

	@Test
	public void startTellsTheEngineAndShowsTheGameBehindTheLicenceCheck()
	{
		// Start runs until data is loaded. By then, the licence-invalid dialog is expected over
		// the visible game view, with the name-input view hidden.
		JellyCar3Activity activity = Host.start(new Intent().putExtra("launchType", "AmazonMarket")).get();
		List<String> calls = Host.engineCalls();
		assertTrue(calls.contains("SetScreenDensity(240)"));
		assertTrue(calls.contains("SetAppPathFromAndroid(" + activity.getApplicationInfo().sourceDir + ")"));
		assertTrue(calls.contains("SetUpApplicationDirectorys()"));
		assertEquals(JellyCar3Activity.ENGLISH_NTSC, JellyCar3Activity.currRegion);
		assertEquals("Amazon Appstore for Android", JellyCar3Activity.modifiedEmailStore);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=mpp.JellyCar3", JellyCar3Activity.modifiedEmailLink);
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
		assertEquals(View.GONE, activity.m_vInputNameView.getVisibility());
		assertEquals("License Invalid", Host.dialogTitle());
	}

	@Test
	public void regionFollowsTheLanguageWithEnglishForTheRest()
	{
		// Canada and Mexico expect the NTSC variants of French and Spanish, Italian in Switzerland
		// still gets Italian, and Portuguese falls back to English NTSC.
		Object[][] cases = { { Locale.CANADA_FRENCH, JellyCar3Activity.FRENCH_NTSC },
				{ Locale.GERMANY, JellyCar3Activity.GERMAN }, { new Locale("it", "CH"), JellyCar3Activity.ITALIAN },
				{ Locale.JAPAN, JellyCar3Activity.JAPANESE }, { new Locale("es", "MX"), JellyCar3Activity.SPANISH_NTSC },
				{ new Locale("pt", "BR"), JellyCar3Activity.ENGLISH_NTSC } };
		for (Object[] locale : cases)
		{
			Locale.setDefault((Locale) locale[0]);
			// Creating the activity is enough to set currRegion; a full start is not needed.
			Host.build(new Intent()).create();
			assertEquals(locale[0].toString(), locale[1], JellyCar3Activity.currRegion);
		}
	}

	@Test
	public void densityFollowsTheScreenSize()
	{
		// Each qualifier sets screen size, orientation and density bucket, paired with the value
		// SetScreenDensity must receive. For example, the 960x720 dp mdpi screen gives 320 and the
		// tvdpi one gives 213.
		String[][] cases = { { "w960dp-h720dp-land-mdpi", "320" }, { "w640dp-h427dp-land-ldpi", "160" },
				{ "w300dp-h200dp-land-tvdpi", "213" } };
		for (String[] screen : cases)
		{
			RuntimeEnvironment.setQualifiers(screen[0]);
			Host.build(new Intent()).create();
			// lastCall takes the newest call, since the log still holds the calls of earlier
			// cases.
			assertEquals(screen[0], "SetScreenDensity(" + screen[1] + ")", Host.lastCall("SetScreenDensity"));
		}
	}

	@Test
	public void launchTypeChoosesTheStoreNameAndLink()
	{
		// The last two launch types expect the same name and link as the first.
		String[][] cases = { { "GooglePlay", "Google Play Store", "https://play.google.com/store/apps/details?id=mpp.JellyCar3" },
				{ "BandNNook", "NOOK Apps Store", "https://nookdeveloper.barnesandnoble.com/tools/dev/linkManager/2940043923257" },
				{ "Verizon", "Google Play Store", "https://play.google.com/store/apps/details?id=mpp.JellyCar3" },
				{ "Demo", "Google Play Store", "https://play.google.com/store/apps/details?id=mpp.JellyCar3" } };
		for (String[] launch : cases)
		{
			Host.build(new Intent().putExtra("launchType", launch[0])).create();
			assertEquals(launch[0], launch[1], JellyCar3Activity.modifiedEmailStore);
			assertEquals(launch[0], launch[2], JellyCar3Activity.modifiedEmailLink);
		}
	}

	@Test
	public void safeToDeleteMarkerRemovesItsDataFolderAtStart() throws IOException
	{
		// Built once first, so the files symlink exists before the internal folder is made through
		// it.
		Host.build(new Intent());
		File external = new File("/sdcard/JellyCar3/Data/levels");
		File internal = new File("data/data/mpp.JellyCar3/files/Data");
		external.mkdirs();
		internal.mkdirs();
		// The marker sits in /sdcard/JellyCar3/Data, so that folder must go. The internal Data
		// folder has no marker and must stay.
		new File(external.getParentFile(), "safeToDelete").createNewFile();
		new File(internal, "kept.txt").createNewFile();
		Host.build(new Intent()).create();
		assertFalse(external.getParentFile().exists());
		assertTrue(new File(internal, "kept.txt").exists());
	}
}
