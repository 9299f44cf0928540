/*
 * Drives the dialog shown when the licence is refused. Each test starts the game on fresh storage
 * and waits for "License Invalid" to be showing. It then checks the store button, closing,
 * cancelling, and repeated refusals delivered through the licence checker's callback.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest
{
	JellyCar3Activity activity;

	@Before
	public void setUp()
	{
		Host.freshStorage();
		activity = Host.start(new Intent()).get();
		Host.runUntil(() -> "License Invalid".equals(Host.dialogTitle()));
	}

	@Test
	public void refusedLicenceDialogOpensTheStoreAndClosesTheGame()
	{
		Dialog dialog = Host.dialog();
		// The buy button must start a view intent on the store page and dismiss the dialog.
		Host.click("Buy game?");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("http://market.android.com/details?id=mpp.JellyCar3", store.getDataString());
		assertFalse(dialog.isShowing());

		// Window focus coming back, as after returning from the store, is expected to show the
		// same dialog again.
		activity.onWindowFocusChanged(true);
		Host.runUntil(dialog::isShowing);
		Host.click("Close");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingTheDialogClosesTheGame()
	{
		Host.dialog().cancel();
		Host.runUntil(() -> true);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryChecksAgainAndEveryOtherRefusalShowsTheDialog() throws ReflectiveOperationException
	{
		// The callback is read by reflection from the activity's licence checker, so refusals can
		// be delivered straight to it.
		LicenseCheckerCallback callback = (LicenseCheckerCallback) Host.field(Host.field(activity, "_licenseCheck"),
				"mLicenseCheckerCallback");
		int[] answers = { Policy.RETRY, LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED };
		for (int answer : answers)
		{
			// Dismissing first means each refusal has to show the dialog anew before the wait
			// below can end.
			activity.dismissDialog(JellyCar3Activity.DISPLAYNONLICENSEDDIALOG);
			callback.dontAllow(answer);
			Host.runUntil(() -> Host.dialog() != null);
		}
		assertTrue(Host.logs("JellyCar3").contains("Policy.RETRY!"));
		assertTrue(Host.logs("JellyCar3").contains("ERROR_NOT_MARKET_MANAGED"));
	}
}
