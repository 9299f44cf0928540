// Working replacement for the asset manager library (com.dmo.ampslib, not available here). It keeps
// a local catalog of assets, merges the asset server's catalog into it, saves and restores it, and
// downloads an asset's file into the data path over HTTP. The server's address is the system
// property "ampslib.server" (a run points it at 127.0.0.1); its catalog is <server>/<app>/catalog and
// an asset's file is <server>/<app>/<asset name>/<file name>.
package com.dmo.ampslib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;

public class DMOAssetManager
{
	public static final String SERVER_PROPERTY = "ampslib.server";

	private final String dataPath;
	private final String app;
	private final HashMap<String, DMOAsset> localCatalog = new HashMap<String, DMOAsset>();
	private HashMap<String, DMOAsset> serverCatalog = new HashMap<String, DMOAsset>();
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	public DMOAssetManager(String dataPath, String app, String group, String quality, String versionName,
			String platform, String resolution)
	{
		this.dataPath = dataPath;
		this.app = app;
	}

	public boolean isNetworkReachable(Context context)
	{
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	private URL serverUrl(String path) throws IOException
	{
		return new URL(System.getProperty(SERVER_PROPERTY) + "/" + app + "/" + path);
	}

	private static HashMap<String, DMOAsset> readCatalog(Reader source) throws IOException
	{
		HashMap<String, DMOAsset> catalog = new HashMap<String, DMOAsset>();
		BufferedReader reader = new BufferedReader(source);
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			if (line.trim().length() > 0 && !line.startsWith("#"))
			{
				DMOAsset asset = new DMOAsset(line);
				catalog.put(asset.getAssetName(), asset);
			}
		}
		reader.close();
		return catalog;
	}

	/**
	 * Fetches the server's catalog at once, so that the merge called next has it; the delegate hears
	 * of it on the main thread. The local catalog is built from it by the merge in either case.
	 */
	public void downloadAssetCatalogFromServerBuildAssetCatalog(boolean buildAssetCatalog,
			final DMOAssetManagerDelegateProtocol delegate)
	{
		try
		{
			serverCatalog = readCatalog(new InputStreamReader(serverUrl("catalog").openStream(), "UTF-8"));
			mainThread.post(delegate::assetManagerServerListDidFinishLoading);
		}
		catch (final IOException e)
		{
			mainThread.post(() -> delegate.assetManagerServerListDidFailWithError(e));
		}
	}

	/**
	 * Adds the server's new assets; an asset whose version changed replaces the local one, not
	 * downloaded.
	 */
	public void appendNewServerAssetsToLocalAssetCatalog()
	{
		for (DMOAsset asset : serverCatalog.values())
		{
			DMOAsset local = localCatalog.get(asset.getAssetName());
			if (local == null || !local.getAssetVersion().equals(asset.getAssetVersion()))
				localCatalog.put(asset.getAssetName(), asset);
		}
	}

	public HashMap<String, DMOAsset> getCurrentLocalAssetCatalog()
	{
		return localCatalog;
	}

	public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException
	{
		FileWriter writer = new FileWriter(path);
		for (DMOAsset asset : localCatalog.values())
			writer.write(asset + "\n");
		writer.close();
	}

	public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException
	{
		HashMap<String, DMOAsset> saved = readCatalog(new FileReader(path));
		localCatalog.clear();
		localCatalog.putAll(saved);
	}

	public boolean isAssetFileDownloadedNamed(String fileName, long size)
	{
		return new File(dataPath, fileName).length() == size;
	}

	/**
	 * Downloads the asset's file into the data path on a worker thread; a file already there with the
	 * catalog's size is not fetched again. The delegate hears of each step on the main thread.
	 */
	public void downloadAssetNamed(final String assetName, String version, boolean archive, boolean compound,
			String displayName, final DMOAssetDownloaderDelegateProtocol delegate)
	{
		final DMOAsset asset = localCatalog.get(assetName);
		new Thread(() -> {
			mainThread.post(() -> delegate.onAssetDownloadStarted(assetName));
			try
			{
				if (!isAssetFileDownloadedNamed(asset.getFileName(), asset.getFileSizeOnServer()))
				{
					InputStream in = serverUrl(assetName + "/" + asset.getFileName()).openStream();
					OutputStream out = new FileOutputStream(new File(dataPath, asset.getFileName()));
					byte[] buffer = new byte[65536];
					long total = 0;
					for (int count = in.read(buffer); count != -1; count = in.read(buffer))
					{
						out.write(buffer, 0, count);
						total += count;
						final float bytes = count;
						final float fraction = (float) total / asset.getFileSizeOnServer();
						mainThread.post(() -> delegate.onAssetDownloadProgressUpdate(assetName, bytes));
						mainThread.post(() -> delegate.onAssetDownloadTotalProgressUpdate(fraction));
					}
					out.close();
					in.close();
				}
				mainThread.post(() -> delegate.onAssetDownloadComplete(assetName));
			}
			catch (final IOException e)
			{
				mainThread.post(() -> delegate.onAssetDownloadFailed(assetName, e));
			}
			mainThread.post(delegate::onAssetDownloadAllFinished);
		}).start();
	}
}
