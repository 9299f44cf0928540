/*
 * Sends back-key events to the activity and checks where they go. Before any frame nothing is
 * posted. After two frames, the engine gets BackKeyPressed once a further frame runs. With the
 * credits visible, back hides them instead. A repeated down is consumed, so the activity does not
 * finish.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest
{
	/**
	 * Builds a back-key event with zero down and event times and the given action and repeat
	 * count.
	 */
	static void back(JellyCar3Activity activity, int action, int repeat)
	{
		activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat));
	}

	@Test
	public void backHidesTheCreditsElseReachesTheRunningGameAndHeldBackIsConsumed()
	{
		Host.freshStorage();
		JellyCar3Activity activity = Host.start(new Intent()).get();
		back(activity, KeyEvent.ACTION_DOWN, 0);
		back(activity, KeyEvent.ACTION_UP, 0);
		// No frame has run yet, so the press is not posted to the engine.
		assertFalse(JellyCar3Activity.m_bBackPosted);

		Host.frame(activity);
		Host.frame(activity);
		back(activity, KeyEvent.ACTION_DOWN, 0);
		back(activity, KeyEvent.ACTION_UP, 0);
		// One more frame lets the posted press reach the engine.
		Host.frame(activity);
		assertTrue(Host.engineCalls().contains("BackKeyPressed()"));

		DemoRenderer.m_DemoRenderer.displayCredits();
		Host.runUntil(() -> activity.findViewById(R.id.creditslayout).getVisibility() == View.VISIBLE);
		back(activity, KeyEvent.ACTION_DOWN, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.creditslayout).getVisibility());
		// Hiding the credits takes the press, so nothing is posted to the engine.
		assertFalse(JellyCar3Activity.m_bBackPosted);

		back(activity, KeyEvent.ACTION_DOWN, 0);
		KeyEvent held = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
		activity.dispatchKeyEvent(held);
		// The repeat gets no default back handling, which would track it to finish the activity.
		assertEquals(0, held.getFlags() & KeyEvent.FLAG_START_TRACKING);
		back(activity, KeyEvent.ACTION_UP, 0);
		Host.runUntil(() -> true);
		assertFalse(activity.isFinishing());
	}
}
