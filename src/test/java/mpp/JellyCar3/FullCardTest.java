/*
 * Shadows StatFs so the card has one-byte blocks and its free space is the bundled data size minus
 * the bytes already under /sdcard/JellyCar3. It then checks that a first start still puts all the
 * data on the card and never reports internal storage.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.GLDriver.class, FullCardTest.FillingCard.class })
public class FullCardTest
{
	/** A card with room for just the bundled data, whose free space shrinks by what is written to it. */
	@Implements(StatFs.class)
	public static class FillingCard extends ShadowStatFs
	{
		private String path;

		@Implementation
		protected void __constructor__(String path)
		{
			this.path = path;
			super.__constructor__(path);
		}

		@Implementation
		protected int getBlockSize()
		{
			// A block size of 1 makes free blocks equal free bytes for the card; other paths keep
			// the default shadow values.
			return path.equals("/sdcard") ? 1 : super.getBlockSize();
		}

		@Implementation
		protected int getFreeBlocks()
		{
			if (!path.equals("/sdcard"))
				return super.getFreeBlocks();
			try (Stream<Path> files = Files.walk(Paths.get("/sdcard/JellyCar3")))
			{
				// Free bytes shrink by each file written: with 100 total bytes and 40 written, 60
				// remain, and once all the data is copied the card reports 0.
				return DataExtractor.totalBytes - (int) files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
			}
			catch (IOException e)
			{
				// Before the folder exists the walk throws, so the card reports room for exactly
				// all the data.
				return DataExtractor.totalBytes;
			}
		}
	}

	@Test
	public void aCardWithRoomForJustTheDataGetsAllOfIt() throws Exception
	{
		Host.freshStorage();
		Host.assetServer().stop(0);
		Host.start(new Intent());
		Host.runUntil(() -> Host.logs("JellyCar3").contains("Serverlist finished failed."));
		assertTrue(new File("/sdcard/JellyCar3/Data/levels/level1.txt").isFile());
		// Location 1 would mean the data had been kept internally.
		assertFalse(Host.engineCalls().contains("setDataStoreageLocation(1, mpp.JellyCar3)"));
	}
}
