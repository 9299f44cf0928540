/*
 * Drives the renderer frame by frame. It checks when the game starts, how texture compression is
 * picked from the GL extension string, and which device notices reach the engine. setUp resets the
 * renderer's static initialized flag by reflection, because that flag outlives each activity.
 * count tallies how often an exact engine call appears.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FramesTest
{
	Field gameInitialized;

	/** Each test plays a new process of the game: its renderer has not run nativeInit yet. */
	@Before
	public void setUp() throws ReflectiveOperationException
	{
		Host.freshStorage();
		// The flag is a private static field, so it is reached by reflection and set to false on
		// the class, not on an instance.
		gameInitialized = DemoRenderer.class.getDeclaredField("m_bGameWasInitialized");
		gameInitialized.setAccessible(true);
		gameInitialized.set(null, false);
	}

	static int count(String call)
	{
		return Collections.frequency(Host.engineCalls(), call);
	}

	@Test
	public void framesOnlyClearUntilTheDataIsLoadedThenRunTheGame()
	{
		ActivityController<JellyCar3Activity> controller = Host.build(new Intent()).create();
		JellyCar3Activity activity = controller.get();
		Host.surface(activity);
		Host.frame(activity);
		Host.frame(activity);
		// The activity is only created, not started, so the data is not loaded and the frames make
		// no update call.
		assertEquals(0, count("nativeUpdate()"));

		// Finishing the lifecycle loads the data; after it, the two frames run nativeInit once and
		// one update each.
		controller.start().postCreate(null).resume().visible();
		Host.runUntil(() -> Host.renderer(activity).DataLoaded);
		Host.frame(activity);
		Host.frame(activity);
		assertTrue(Host.engineCalls().contains("setRegion(0)"));
		assertTrue(Host.engineCalls().contains("SetTextureCompressionType(3)"));
		assertEquals(1, count("nativeInit()"));
		assertEquals(2, count("nativeUpdate()"));
		assertTrue(activity.backPressOkay);

		// A portrait size, 480 wide and 800 high, stops updates: the next frame leaves the count
		// at 2.
		Host.renderer(activity).onSurfaceChanged(Host.gl(), 480, 800);
		Host.frame(activity);
		assertEquals(2, count("nativeUpdate()"));

		// After a new surface, the second frame restores textures but the first does not, and
		// backPressOkay is cleared. Across the two frames one more update runs, bringing the count
		// to 3.
		Host.surface(activity);
		Host.frame(activity);
		assertEquals(0, count("nativeRestoreTextures()"));
		Host.frame(activity);
		assertEquals(1, count("nativeRestoreTextures()"));
		assertFalse(activity.backPressOkay);
		assertEquals(3, count("nativeUpdate()"));
	}

	@Test
	public void textureCompressionIsTheFirstOfAtcAtitcDxtPvrtcEtc1() throws IllegalAccessException
	{
		JellyCar3Activity activity = Host.start(new Intent()).get();
		Host.frame(activity);
		String[] extensions = { "GL_AMD_compressed_ATC_texture", "GL_ATI_texture_compression_atitc",
				"GL_EXT_texture_compression_dxt1", "GL_IMG_texture_compression_pvrtc", "GL_OES_compressed_ETC1_RGB8_texture" };
		// types has one more entry than extensions. With index first, the extensions before it are
		// dropped and the first one left decides, and an empty string gives 0. ATC and ATITC give
		// 4, DXT 3, PVRTC 2 and ETC1 1.
		int[] types = { 4, 4, 3, 2, 1, 0 };
		for (int first = 0; first <= extensions.length; first++)
		{
			Host.extensions = String.join(" ", java.util.Arrays.copyOfRange(extensions, first, extensions.length));
			// Reset so the next frame runs the first-time setup again and reports the type anew.
			gameInitialized.set(null, false);
			Host.frame(activity);
			assertEquals(Host.extensions, "SetTextureCompressionType(" + types[first] + ")", Host.lastCall("SetTextureCompressionType"));
		}
	}

	@Test
	public void xoomAndHeroHandsetsAreToldToTheEngine()
	{
		JellyCar3Activity activity = Host.build(new Intent()).create().get();
		// The third pair shares the second's device but not its model, so both must match for the
		// low-performance notice.
		String[][] devices = { { "wingray", "Xoom", "setIsXoom()" }, { "heroc", "HTC Hero", "NotifyIsLowPerfomanceHandset()" },
				{ "heroc", "Nexus", null } };
		for (String[] device : devices)
		{
			ShadowLog.clear();
			ShadowBuild.setDevice(device[0]);
			ShadowBuild.setModel(device[1]);
			Host.renderer(activity).onSurfaceCreated(Host.gl(), null);
			// Each surface creation makes one engine call, plus the device notice when one
			// applies, so the count is 1 or 2.
			assertEquals(device[1], device[2] == null ? 1 : 2, Host.engineCalls().size());
			if (device[2] != null)
				assertTrue(device[1], Host.engineCalls().contains(device[2]));
		}
	}
}
