package mpp.JellyCar3;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageFullTest
{
	@Test
	public void noRoomForTheDataShowsStorageFullAndItsButtonClosesTheGame()
	{
		Host.freshStorage();
		Host.storage(0, 0);
		JellyCar3Activity activity = Host.start(new Intent()).get();
		Host.runUntil(() -> "Storage full".equals(Host.dialogTitle()));
		Host.click("Close");
		assertTrue(activity.isFinishing());
	}
}
