/*
 * Checks the analytics lines that a run leaves in the log. Lifecycle and engine events go under
 * one tag in a fixed order. A once-per-install tracker event goes under another tag. A later run
 * of the tracker handler is logged as non-initial. Wi-Fi is set connected and mobile to no info
 * before the activity starts.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	@Test
	public void analyticsFollowTheLifecycleAndTheEngineWithTheTrackerOncePerInstall()
	{
		Host.freshStorage();
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<JellyCar3Activity> controller = Host.start(new Intent());
		JellyCar3Activity activity = controller.get();
		DemoRenderer.m_DemoRenderer.sendAnalytic("Level 1 complete");
		Host.runUntil(() -> true);
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("App Start", "App foreground", "event Level 1 complete", "App background", "App quit"),
				Host.logs("DMOAnalytics"));

		// The expected tracker line ends with the device's ANDROID_ID, the OS release and a 1.
		String event = "UA-00000000-0 event TEGRA " + Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID) + " " + Build.VERSION.RELEASE + " 1";
		// Two runs of the handler: the tracker list below still holds the event only once, and the
		// second run leaves the non-initial line.
		for (int run = 0; run < 2; run++)
		{
			DemoRenderer.m_DemoRenderer.chaoticMoonAnalyticsHandler(true);
			Host.runUntil(() -> true);
		}
		assertEquals(Arrays.asList("activityStart JellyCar3Activity", event, "activityStop JellyCar3Activity"),
				Host.logs("GoogleAnalytics"));
		assertTrue(Host.logs("JellyCar3").contains("non-initial run"));
	}
}
