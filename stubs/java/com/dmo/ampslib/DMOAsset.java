// Working replacement for the asset manager library (com.dmo.ampslib, not available here): one
// asset of a catalog, read from and written as a line of
// "name version fileName sizeOnServer archive compound [downloaded]".
package com.dmo.ampslib;

public class DMOAsset
{
	private final String assetName;
	private final String assetVersion;
	private final String fileName;
	private final long fileSizeOnServer;
	private final boolean archive;
	private final boolean compoundAsset;
	private boolean downloaded;

	DMOAsset(String line)
	{
		String[] fields = line.trim().split("\\s+");
		assetName = fields[0];
		assetVersion = fields[1];
		fileName = fields[2];
		fileSizeOnServer = Long.parseLong(fields[3]);
		archive = Boolean.parseBoolean(fields[4]);
		compoundAsset = Boolean.parseBoolean(fields[5]);
		downloaded = fields.length > 6 && Boolean.parseBoolean(fields[6]);
	}

	public String getAssetName()
	{
		return assetName;
	}

	public String getAssetVersion()
	{
		return assetVersion;
	}

	public String getFileName()
	{
		return fileName;
	}

	public long getFileSizeOnServer()
	{
		return fileSizeOnServer;
	}

	public boolean isArchive()
	{
		return archive;
	}

	public boolean isCompoundAsset()
	{
		return compoundAsset;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public void setDownloaded(boolean downloaded)
	{
		this.downloaded = downloaded;
	}

	@Override
	public String toString()
	{
		return assetName + " " + assetVersion + " " + fileName + " " + fileSizeOnServer + " " + archive + " "
				+ compoundAsset + " " + downloaded;
	}
}
