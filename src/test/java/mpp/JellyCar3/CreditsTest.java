/*
 * Drives the credits screen, the name input overlay and the invitation mail, which the renderer
 * and static activity methods open. setUp clears storage before each test. startWithCredits starts
 * the activity, asks the renderer for the credits and waits for the layout, because that request
 * is handled asynchronously. pageOf clicks a button and reads the data URI of the activity it
 * started, which is how each credit button's page is checked.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest
{
	@Before
	public void setUp()
	{
		Host.freshStorage();
	}

	JellyCar3Activity startWithCredits()
	{
		JellyCar3Activity activity = Host.start(new Intent()).get();
		DemoRenderer.m_DemoRenderer.displayCredits();
		Host.runUntil(() -> activity.findViewById(R.id.creditslayout).getVisibility() == View.VISIBLE);
		return activity;
	}

	String pageOf(JellyCar3Activity activity, int button)
	{
		activity.findViewById(button).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
		// the page opened by this click.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	/**
	 * The qualifiers give an 800 by 480 dp landscape screen at hdpi, which fixes the pixel margins
	 * and size asserted for the back button.
	 */
	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void creditsShowOverTheHiddenGameScaledFrom800x480AndTheirButtonsOpenPages()
	{
		JellyCar3Activity activity = startWithCredits();
		// The game view is hidden while the credits show, and it is visible again once back hides
		// them.
		assertEquals(View.GONE, activity.mGLView.getVisibility());
		ViewGroup.MarginLayoutParams back = (ViewGroup.MarginLayoutParams) activity.findViewById(R.id.back).getLayoutParams();
		assertEquals(174, back.leftMargin);
		assertEquals(28, back.topMargin);
		assertEquals(78, back.width);
		assertEquals(63, back.height);

		assertEquals("http://corporate.publisher.example/corporate/terms-appgen.html", pageOf(activity, R.id.termsofuse));
		assertEquals("http://corporate.publisher.example/corporate/pp.html", pageOf(activity, R.id.privacypolicy));
		assertEquals("http://portal.publisher.example", pageOf(activity, R.id.disneygo));
		assertEquals("http://support.publisher.example", pageOf(activity, R.id.custhelp));
		// The back button hides the credits asynchronously, hence the wait before checking the
		// game view.
		activity.findViewById(R.id.back).performClick();
		Host.runUntil(() -> activity.findViewById(R.id.creditslayout).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.mGLView.getVisibility());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void tegraOverlayDisablesTheButtonsAndPressedButtonsChangeTheirBackground()
	{
		JellyCar3Activity activity = startWithCredits();
		Button terms = activity.findViewById(R.id.termsofuse);
		// A press at (5, 5) gives the button its pressed background, and the release clears the
		// background to none.
		terms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(R.drawable.termsofusebutton, shadowOf(terms.getBackground()).getCreatedFromResId());
		terms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertNull(terms.getBackground());

		// Opening the overlay from the tegracredits button makes the first layer's buttons
		// unclickable, so a press no longer changes their background. That overlay's back button
		// makes them clickable again.
		activity.findViewById(R.id.tegracredits).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tegraCreditslayout).getVisibility());
		assertFalse(terms.isClickable());
		terms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertNull(terms.getBackground());
		activity.findViewById(R.id.tegraBackPressed).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.tegraCreditslayout).getVisibility());
		assertTrue(terms.isClickable());
	}

	@Test
	public void nameInputShowsTheRegionsTextsAndHandsTheNameToTheEngine()
	{
		// With the default locale French, the overlay's hint and cancel label come from the French
		// resources.
		Locale.setDefault(Locale.FRENCH);
		JellyCar3Activity activity = Host.start(new Intent()).get();
		View overlay = activity.m_vInputNameView;
		EditText name = overlay.findViewById(R.id.nameInputEditText);
		assertEquals("Entrez votre nom", name.getText().toString());
		assertEquals("Annuler", ((Button) overlay.findViewById(R.id.cancelNameInput)).getText().toString());

		// RequestTextInput is static and shows the overlay asynchronously; confirm hands the typed
		// text to the engine and hides the overlay.
		JellyCar3Activity.RequestTextInput();
		Host.runUntil(() -> overlay.getVisibility() == View.VISIBLE);
		name.setText("Ann");
		overlay.findViewById(R.id.confirmNameInput).performClick();
		Host.runUntil(() -> Host.engineCalls().contains("SetTextInputResult(Ann)"));
		assertEquals(View.GONE, overlay.getVisibility());

		JellyCar3Activity.RequestTextInput();
		Host.runUntil(() -> overlay.getVisibility() == View.VISIBLE);
		// Cancel sends CancelTextInputResult rather than a name, and it also hides the overlay.
		overlay.findViewById(R.id.cancelNameInput).performClick();
		Host.runUntil(() -> Host.engineCalls().contains("CancelTextInputResult()"));
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void invitationMailNamesTheStoreAndLinkOrToastsWithoutAMailApp()
	{
		// launchType GooglePlay picks the store name and link that replace %1 and %2 in the body.
		// The name argument appears in neither subject nor body.
		JellyCar3Activity activity = Host.start(new Intent().putExtra("launchType", "GooglePlay")).get();
		JellyCar3Activity.SendInvitationToFriend("Try it", "Get it on %1: %2", "Ann");
		// The started intent wraps the mail under EXTRA_INTENT, as a chooser does, so the
		// ACTION_SEND intent is read from that extra.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Try it", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Get it on Google Play Store: https://play.google.com/store/apps/details?id=mpp.JellyCar3",
				mail.getStringExtra(Intent.EXTRA_TEXT));

		// With activity checking on and no app able to take the mail, starting it fails and the
		// activity shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		JellyCar3Activity.SendInvitationToFriend("Try it", "Get it on %1: %2", "Ann");
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
