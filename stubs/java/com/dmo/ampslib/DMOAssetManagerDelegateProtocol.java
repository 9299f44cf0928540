// Working replacement for the asset manager library (com.dmo.ampslib, not available here): what the
// manager tells of the server's catalog, on the main thread.
package com.dmo.ampslib;

public interface DMOAssetManagerDelegateProtocol
{
	public void assetManagerServerListDidFinishLoading();

	public void assetManagerServerListDidFailWithError(Throwable error);
}
