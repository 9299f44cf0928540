/*
 * Fetches a texture pack chosen to match the device GPU and decides where to store it. The
 * constructor sets the data directory, builds a DMOAssetManager with itself as delegate, and
 * restores or requests the asset catalog. When the server list arrives,
 * assetManagerServerListDidFinishLoading saves the catalog, checks free space, and either starts a
 * download or hands a storage move to DataExtractor. The download callbacks keep a byte count and,
 * on completion, tell the activity to extract. myContext is cast to JellyCar3Activity throughout,
 * so it must be one.
 */
package mpp.JellyCar3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.IOException;
import java.util.Collection;

public class AMPSDownloader implements DMOAssetManagerDelegateProtocol,
		DMOAssetDownloaderDelegateProtocol {
	/**
	 * Static, so the internal path set by one constructor also applies to later instances and to
	 * the catalog file path.
	 */
	public static String dataPath = "/sdcard/JellyCar3/";
	public static String STORED_SERVER_RESOURCE_FILE_PATH_EXTERNAL = "/sdcard/JellyCar3/jellycarres.zip";
	private static boolean forceInternal = false;
	private static boolean forceExternal = false;
	DMOAssetManager myManager = null;
	Context myContext = null;
	public boolean savedInternal = false;
	String catalogFileName = "AMPScatalog";
	long totalFileSize = 0;
	long currentFileSize = 0;
	
	private final boolean DEBUGDIALOG = false;
	/**
	 * Set when the full app is already installed. When it is set, the storage-location checks are
	 * skipped and any changed asset is downloaded where data already lives.
	 */
	private boolean checkForUpdate = false;
	
	public AMPSDownloader(Context _c) {
		myContext = _c;
		
		// While DataExtractor is running, the whole setup is skipped and myManager stays null.
		if (DataExtractor.isRunning == false) {
			// check to see if JC3 is installed, if so, trigger check for update

			if (((JellyCar3Activity) myContext).IsApplicationInstalled(
					((JellyCar3Activity) myContext).getPackageName(), true)) {
				Log.i("JellyCar3", "isFullInstalled");
				((JellyCar3Activity) myContext).ResourcesLoaded();
				((JellyCar3Activity) myContext)
						.NotifyAboutApplicationIsInstalled(true);
				checkForUpdate = true;
			}
			ZipInstaller.fullInstall = true;

			// Internal storage switches the base to "data/data/<package>/files/", and the catalog
			// file is then read and written there.
			if (((JellyCar3Activity) myContext).dataStoredInternal()) {
				dataPath = "data/data/"
						+ ((JellyCar3Activity) _c).getPackageName()
						+ "/files/";
			}
			try {
				// The installed version name is passed to the manager together with the fixed
				// platform and resolution strings.
				myManager = new DMOAssetManager(dataPath, "jc3_android", "Ge",
						"Hq", _c.getPackageManager().getPackageInfo(
								_c.getPackageName(), 0).versionName, "Android",
						"0480x0800");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// With no network, textures are locked and no catalog work starts, so the server-list
			// callback never fires.
			if (myManager.isNetworkReachable(_c)) {
				// try to retrieve saved list of assets
				boolean first = true;
				try {
					myManager
							.restoreLocalAssetCatalogStateFromFileAtPath(dataPath
									+ catalogFileName);
					// first stays true only when restoring throws, so a missing or unreadable
					// saved catalog leads to a fresh request with true rather than a refresh with
					// false.
					first = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// if there is no list of assets then check the server
				if (first) {
					myManager.downloadAssetCatalogFromServerBuildAssetCatalog(
							true, this);
				} else {

					// refresh the list of assets
					myManager.downloadAssetCatalogFromServerBuildAssetCatalog(
							false, this);
				}
				// Runs straight after the catalog request is issued, not after the delegate
				// callback.
				myManager.appendNewServerAssetsToLocalAssetCatalog();
			} else {
				((JellyCar3Activity) myContext).m_handler.sendEmptyMessage(JellyCar3Activity.LOCKTEXTURES);
			}
		}
	}

	@Override
	public void assetManagerServerListDidFinishLoading() {
		try {
			// The catalog is saved first so that the next constructor run can restore it. A save
			// failure is only logged.
			myManager
					.saveLocalAssetCatalogStateToFileAtPath(dataPath
							+ catalogFileName);
		} catch (IOException e) {
			Log.e("JellyCar3", "Cannot save to: " + dataPath + catalogFileName);
		}
		// Despite the name, this holds the manager's current local catalog. Its entries are later
		// matched against the same catalog by name.
		Collection<DMOAsset> serverCatalog = myManager
				.getCurrentLocalAssetCatalog().values();
		DMOAsset currAsset;

		Log.d("JellyCar3", "Server Assets: " + serverCatalog.size());

		// Stays "base" unless the GPU reports a compressed-texture extension. DXT1 wins over ATC:
		// a string listing both gives "DXT".
		String assetToDownload = "base";
		
		long exBytesAvailable = 0;
		
		
		// check storage availability
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			// When external storage is not mounted, exBytesAvailable stays 0, so every external
			// size check below fails.
			StatFs exStat = new StatFs("/sdcard");
			// The cast to long comes before the multiply. For example, 1,000,000 free blocks of
			// 4096 bytes is 4,096,000,000, which would overflow an int.
			exBytesAvailable = (long) exStat.getFreeBlocks()
					* exStat.getBlockSize();
		}
		
		StatFs inStat = new StatFs(Environment.getDataDirectory().getPath());
		
		long inBytesAvailable = (long) inStat.getFreeBlocks()
				* inStat.getBlockSize();
		
		// check for GPU support
		String SupportedExtensions = ((DemoGLSurfaceView) ((JellyCar3Activity) myContext).mGLView).mRenderer.SupportedExtensions;

		if (SupportedExtensions.indexOf("GL_EXT_texture_compression_dxt1") != -1) {
			assetToDownload = "DXT";
		} else {
			if (SupportedExtensions.indexOf("GL_ATI_texture_compression_atitc") != -1 ||
				SupportedExtensions.indexOf("GL_AMD_compressed_ATC_texture") != -1 ) {
					assetToDownload = "ATI";
			}
		}

		// Only the asset whose name exactly equals the chosen variant is considered.
		for (DMOAsset asset : serverCatalog) {
			if (asset.getAssetName().compareTo(assetToDownload) == 0) {
				currAsset = myManager.getCurrentLocalAssetCatalog().get(
						asset.getAssetName());
				// A download is needed when the asset is missing locally, has a different version
				// string, or is not yet marked downloaded.
				if (currAsset == null ||
						currAsset.getAssetVersion().compareTo(
								asset.getAssetVersion()) != 0 ||
						currAsset.isDownloaded() == false) {
					
					// If data is external and the external space fits the asset, it stays
					// external. If data is internal with enough internal space, it stays internal.
					// Otherwise DataExtractor moves the data and the method returns. Example: data
					// is external with 50 MB free, the asset is 80 MB, totalBytes is 20 MB and 200
					// MB is free internally. The external check fails (50 < 80), and the third
					// branch passes (200 >= 100), so the data moves internal.
					if (checkForUpdate == false) {
						// download data if there's enough space
						// first check external
						if (((JellyCar3Activity) myContext).dataStoredInternal()
								|| exBytesAvailable < asset.getFileSizeOnServer()) {
							// not enough space externally, download internally
							// check space internally
							if (((JellyCar3Activity) myContext).dataStoredInternal()
									&& inBytesAvailable >= asset.getFileSizeOnServer()) {
								// capture that the assets were saved internally
								savedInternal = true;
								((JellyCar3Activity) myContext)
									.setDataStoreageLocation(true, ((JellyCar3Activity) myContext).getPackageName());
							} else {
								// Internal data without room for the asset moves external only if
								// external space holds the asset plus DataExtractor.totalBytes.
								if (((JellyCar3Activity) myContext).dataStoredInternal()
										&& exBytesAvailable >= asset.getFileSizeOnServer()
												+ DataExtractor.totalBytes) {
									// change to external in preferences
									((JellyCar3Activity) myContext)
										.DeletePreviousInstall(true, ((JellyCar3Activity) myContext).getPackageName());
									DataExtractor.forceExternal = true;
									new DataExtractor(((JellyCar3Activity) myContext)).execute();
									// Returning ends the whole method, so nothing is downloaded in
									// this pass. DataExtractor takes over.
									return;
								} else {
									// Reached with internal data only when external space was also
									// short, so that case gives up. External data moves internal
									// only if internal space holds the asset plus totalBytes.
									if (((JellyCar3Activity) myContext).dataStoredInternal()
											|| inBytesAvailable < asset.getFileSizeOnServer()
													+ DataExtractor.totalBytes) {
										// not enough space externally or
										// internally
										return;
									} else {
										// change to internal in preferences
										((JellyCar3Activity) myContext)
											.DeletePreviousInstall(false, ((JellyCar3Activity) myContext).getPackageName());
										DataExtractor.forceInternal = true;
										new DataExtractor(((JellyCar3Activity) myContext)).execute();
										return;
									}
								}
							}
						} else {
							// keep external
							if (DEBUGDIALOG) {
								((JellyCar3Activity) myContext).m_handler
									.sendEmptyMessage(JellyCar3Activity.UPDATEDIALOG);
							}
							((JellyCar3Activity) myContext)
								.setDataStoreageLocation(false, ((JellyCar3Activity) myContext).getPackageName());
						}
					}
					
					// Starts the download with this object as delegate and locks textures while it
					// runs.
					myManager.downloadAssetNamed(asset.getAssetName(),
							asset.getAssetVersion(), asset.isArchive(),
							asset.isCompoundAsset(), asset.getAssetName(), this);
					((JellyCar3Activity) myContext).m_handler
							.sendEmptyMessage(JellyCar3Activity.LOCKTEXTURES);
					// Resets the progress counters for this asset. onAssetDownloadProgressUpdate
					// then adds to currentFileSize.
					totalFileSize = asset.getFileSizeOnServer();
					currentFileSize = 0;
				}
			}
		}
	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		// The failure is only logged: no retry or fallback starts here.
		Log.i("JellyCar3", "Serverlist finished failed.");
	}

	@Override
	public void onAssetDownloadAllFinished() {

		Log.i("JellyCar3", "onAssetDownloadAllFinished");
	}

	@Override
	public void onAssetDownloadCancelled(String assetName) {
		Log.i("JellyCar3", "onAssetDownloadCancelled " + assetName);
	}

	@Override
	public void onAssetDownloadComplete(String assetName) {
		// Looks the asset up by name in the local catalog, so it is expected to be there.
		DMOAsset newAsset = myManager.getCurrentLocalAssetCatalog().get(
				assetName);
		// Acts only when the file on disk matches the server size. Otherwise completion is
		// ignored.
		if (myManager.isAssetFileDownloadedNamed(newAsset.getFileName(),
				newAsset.getFileSizeOnServer())) {
			// An archive is left marked not downloaded. Only a non-archive asset is marked done,
			// closes the progress dialog and asks the activity to extract the zip.
			if (newAsset.isArchive()) {
				newAsset.setDownloaded(false);
			} else {
				newAsset.setDownloaded(true);
				if (((JellyCar3Activity) myContext).m_ProgressDialog != null) {
					((JellyCar3Activity) myContext).m_ProgressDialog.dismiss();
				}
				((JellyCar3Activity) myContext).m_handler
						.sendEmptyMessage(JellyCar3Activity.EXTRACTZIP);
			}
		}
	}

	@Override
	public void onAssetDownloadFailed(String assetName, Exception error) {
		Log.i("JellyCar3",
				"onAssetDownloadFailed(String assetName, Exception error) assetName = "
						+ assetName + " error = " + error.getMessage());
		error.printStackTrace();
	}

	@Override
	public void onAssetDownloadProgressUpdate(String assetName, float bytes) {
		// The float is added and then truncated on each call, so fractions are lost: 0 + 1024.7
		// gives 1024.
		currentFileSize = (long) (currentFileSize + bytes);
	}

	@Override
	public void onAssetDownloadStarted(String assetName) {
		Log.i("JellyCar3", "onAssetDownloadStarted(String assetName) assetName = " + assetName);
	}

	@Override
	public void onAssetDownloadTotalProgressUpdate(float fraction) {
		// Overall progress is logged only. The fraction is not stored or shown.
		Log.i("JellyCar3", "onAssetDownloadTotalProgressUpdate(float fraction)");
	}
}
