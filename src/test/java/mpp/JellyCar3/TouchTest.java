/*
 * Sends synthetic touch events into the activity's GL view and checks the engine calls that Host
 * records for them. Touches are expected to wait for the next frame and reach the engine before
 * that frame's nativeUpdate, with coordinates clamped to the screen. Once ten are waiting, a
 * further touch goes to the engine without waiting for a frame.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TouchTest
{
	ActivityController<JellyCar3Activity> controller;
	JellyCar3Activity activity;

	@Before
	public void setUp()
	{
		Host.freshStorage();
		controller = Host.start(new Intent());
		activity = controller.get();
		Host.frame(activity);
		Host.frame(activity);
		// Drops whatever startup logged, so the exact list and count checks below start from what
		// each test itself triggers.
		ShadowLog.clear();
	}

	void touch(int action, float x, float y)
	{
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A second finger (pointer id 1) goes down while the first stays at (10, 10). */
	void secondFingerDown(float x, float y)
	{
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		ids[1].id = 1;
		at[0].x = 10;
		at[0].y = 10;
		at[1].x = x;
		at[1].y = y;
		// The pointer index, 1, is shifted into the action's index bits, so the event reports that
		// the pointer at index 1 went down.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchesReachTheEngineOnTheNextFrameClampedToTheScreen()
	{
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		secondFingerDown(300, 200);
		Host.frame(activity);
		// The move goes to x 900 and y -5, and is expected back as 800 and 0: clamped to the right
		// and top edges.
		touch(MotionEvent.ACTION_MOVE, 900, -5);
		Host.frame(activity);
		touch(MotionEvent.ACTION_UP, 640, 400);
		Host.frame(activity);
		assertEquals(java.util.Arrays.asList("nativeMouseEvent(2, 10, 10, 0)", "nativeMouseEvent(2, 300, 200, 1)",
				"nativeUpdate()", "nativeMouseEvent(4, 800, 0, 0)", "nativeUpdate()", "nativeMouseEvent(3, 640, 400, 0)",
				"nativeUpdate()"), Host.engineCalls());

		controller.pause();
		Host.runUntil(() -> Host.engineCalls().contains("nativePauseEvent(true)"));
		controller.resume();
		Host.runUntil(() -> Host.engineCalls().contains("nativePauseEvent(false)"));
		assertTrue(Host.engineCalls().contains("nativeOnResume()"));
	}

	@Test
	public void aTouchFindingAllTenSlotsTakenGoesStraightToTheGlThread()
	{
		// Eleven moves; the first ten are expected to fill the slots and wait, and the eleventh
		// finds none free.
		for (int i = 1; i <= 11; i++)
			touch(MotionEvent.ACTION_MOVE, i, i);
		Host.runUntil(() -> Host.engineCalls().contains("nativeMouseEvent(4, 11, 11, 0)"));
		// Only the eleventh touch has reached the engine so far.
		assertEquals(1, Host.engineCalls().size());
		Host.frame(activity);
		assertEquals(12, Host.engineCalls().size());
		// Index 0 holds the eleventh touch, so the tenth queued move, at (10, 10), lands at index
		// 10 once the frame flushes the queue.
		assertEquals("nativeMouseEvent(4, 10, 10, 0)", Host.engineCalls().get(10));
	}
}
