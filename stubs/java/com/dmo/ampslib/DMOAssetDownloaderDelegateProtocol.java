// Working replacement for the asset manager library (com.dmo.ampslib, not available here): what the
// manager tells of an asset's download, on the main thread.
package com.dmo.ampslib;

public interface DMOAssetDownloaderDelegateProtocol
{
	public void onAssetDownloadStarted(String assetName);

	public void onAssetDownloadProgressUpdate(String assetName, float bytes);

	public void onAssetDownloadTotalProgressUpdate(float fraction);

	public void onAssetDownloadComplete(String assetName);

	public void onAssetDownloadFailed(String assetName, Exception error);

	public void onAssetDownloadCancelled(String assetName);

	public void onAssetDownloadAllFinished();
}
