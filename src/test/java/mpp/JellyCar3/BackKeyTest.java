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
	static void back(JellyCar3Activity activity, int action, int repeat)
	{
		activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat));
	}

	@Test
	public void backHidesTheCreditsElseReachesTheRunningGameAndHeldBackIsConsumed()
	{
		Host.wipeStorage();
		Host.storage(Host.ROOM, Host.ROOM);
		JellyCar3Activity activity = Host.start(new Intent()).get();
		Host.runUntil(() -> Host.renderer(activity).DataLoaded);
		back(activity, KeyEvent.ACTION_DOWN, 0);
		back(activity, KeyEvent.ACTION_UP, 0);
		assertFalse(JellyCar3Activity.m_bBackPosted);

		Host.frame(activity);
		Host.frame(activity);
		back(activity, KeyEvent.ACTION_DOWN, 0);
		back(activity, KeyEvent.ACTION_UP, 0);
		Host.frame(activity);
		assertTrue(Host.engineCalls().contains("BackKeyPressed()"));

		DemoRenderer.m_DemoRenderer.displayCredits();
		Host.runUntil(() -> activity.findViewById(R.id.creditslayout).getVisibility() == View.VISIBLE);
		back(activity, KeyEvent.ACTION_DOWN, 0);
		assertEquals(View.GONE, activity.findViewById(R.id.creditslayout).getVisibility());
		assertFalse(JellyCar3Activity.m_bBackPosted);

		for (int repeat = 0; repeat < 3; repeat++)
			back(activity, KeyEvent.ACTION_DOWN, repeat);
		back(activity, KeyEvent.ACTION_UP, 0);
		Host.runUntil(() -> true);
		assertFalse(activity.isFinishing());
	}
}
