/*
 * Starts an installed game against the asset server. For each GL extension string in turn, it
 * recreates the surface and waits until the texture variant file on the card holds the chosen
 * asset's text. The ATC extension gets the ATI asset, and the ETC1 extension alone gets the base
 * one.
 */
package mpp.JellyCar3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetChoiceTest
{
	@Test
	public void atcGetsTheAtiAssetAndNoKnownCompressionTheBaseOne() throws Exception
	{
		Host.freshStorage();
		Host.assetServer();
		JellyCar3Activity activity = Host.startInstalled();
		String[][] gpus = { { "GL_AMD_compressed_ATC_texture", "ATI: ATC textures placeholder\n" },
				{ "GL_OES_compressed_ETC1_RGB8_texture", "base: uncompressed textures placeholder\n" } };
		for (String[] gpu : gpus)
		{
			Host.extensions = gpu[0];
			Host.surface(activity);
			Host.runUntil(() -> gpu[1].equals(Host.read("/sdcard/JellyCar3/Data/Textures/variant.txt")));
		}
	}
}
