package mpp.JellyCar3;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the game in Robolectric as the launcher does, with the
 * host's part only, runs it until its data is loaded and frames reach the engine, and prints the
 * calls the engine stand-in received and the title of the dialog on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Host.wipeStorage();
		HttpServer server = Host.assetServer();
		JellyCar3Activity activity = Host.startLoaded();
		for (int i = 0; i < 3; i++)
			Host.frame(activity);
		Host.runUntil(() -> true);
		server.stop(0);
		System.out.println("Engine calls:");
		for (String call : Host.engineCalls())
			System.out.println("  " + call);
		System.out.println("Asset server served: " + Host.served);
		System.out.println("Dialog on screen: " + Host.dialogTitle());
	}
}
