package mpp.JellyCar3;

import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the game in Robolectric as the launcher does, with the
 * host's part only, runs it until its data is loaded and frames and a tap reach the engine, and
 * prints the calls the engine stand-in received, what analytics sent, what the asset server served
 * and the title of the dialog on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Host.freshStorage();
		HttpServer server = Host.assetServer();
		JellyCar3Activity activity = Host.startInstalled();
		Host.frame(activity);
		Host.frame(activity);
		// A finger taps the middle of the screen.
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 240, 0));
		activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 400, 240, 0));
		Host.frame(activity);
		Host.runUntil(() -> true);
		server.stop(0);
		System.out.println("Engine calls:");
		for (String call : Host.engineCalls())
			System.out.println("  " + call);
		System.out.println("Analytics sent: " + Host.logs("DMOAnalytics"));
		System.out.println("Asset server served: " + Host.served);
		System.out.println("Dialog on screen: " + Host.dialogTitle());
	}
}
