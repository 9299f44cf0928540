/*
 * A first start, with the server down and room only internally, keeps the data internal at
 * location 1. With room only on the card and the server back, a new surface moves the data. It is
 * copied to the card, the internal install is deleted and the location becomes 0. The asset zip is
 * then downloaded.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataMoveTest
{
	@Test
	public void dataKeptInternallyMovesToTheCardWhenOnlyTheCardHasRoomForTheAsset() throws Exception
	{
		Host.freshStorage();
		Host.assetServer().stop(0);
		Host.storage(0, Host.ROOM);
		JellyCar3Activity activity = Host.start(new Intent()).get();
		Host.runUntil(() -> Host.logs("JellyCar3").contains("Serverlist finished failed."));
		assertEquals("setDataStoreageLocation(1, mpp.JellyCar3)", Host.lastCall("setDataStoreageLocation"));

		Host.assetServer();
		// The arguments swap from the first start, giving the card room and the internal side
		// none.
		Host.storage(Host.ROOM, 0);
		Host.surface(activity);
		Host.runUntil(() -> Host.engineCalls().contains("NotifyAboutApplicationIsInstalled(1)"));
		assertTrue(Host.engineCalls().contains("DeletePreviousInstall(1, mpp.JellyCar3)"));
		assertTrue(new File("/sdcard/JellyCar3/Data/levels/level1.txt").isFile());
		assertEquals("setDataStoreageLocation(0, mpp.JellyCar3)", Host.lastCall("setDataStoreageLocation"));
		assertTrue(Host.served.contains("/jc3_android/DXT/jellycarres.zip"));
	}
}
