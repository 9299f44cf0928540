/*
 * Unpacks a zip archive of game resources into an install directory on a background thread and
 * reports percent progress in the activity's progress dialog. onPreExecute sets up and shows the
 * dialog unless fullInstall is set, doInBackground runs _UnpackGameData, and onPostExecute either
 * dismisses the dialog and tells the activity that resources are loaded, or turns the dialog into
 * an error message. With the asset-manager constructor, the archive is first copied from the
 * assets to jellycarres.zip in the app files directory and opened from there.
 */
package mpp.JellyCar3;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipInstaller extends AsyncTask<Void, Integer, Boolean> 
{	
	JellyCar3Activity		m_MainActivity;
	String					m_sPathToInstall;
	String					m_sZipFile;
	public static String	PROGRESS_SCREEN_TITLE = "Unpacking game resources...";
	public static String	ERROR_UNPACKING_TITLE = "Error unpacking files !";
	public static String	ERROR_UNPACKING_TEXT = "Check for free space on SD card !";
	private boolean saveInternal;
	/**
	 * Static, so it is shared by every instance; when true the dialog is neither set up nor given
	 * percentages, and the value is passed on to NotifyAboutApplicationIsInstalled.
	 */
	public static boolean	fullInstall = false;
	// True when the asset manager constructor was used
	private AssetManager _AM = null;
	private boolean useAM = false;



	/**
	 * Forces saveInternal to true, so the asset copy and the later ZipFile open both use
	 * jellycarres.zip in the files directory.
	 */
	public ZipInstaller(JellyCar3Activity activity, String sPathToInstall, String sZipFile, AssetManager AM)
	{
		m_MainActivity	= activity;
		saveInternal = true;
		m_MainActivity.setDataStoreageLocation(saveInternal, m_MainActivity.getPackageName());
	    m_sPathToInstall= sPathToInstall;
	    m_sZipFile		= sZipFile;
		useAM			= true;
		_AM				= AM;
	}
	
	/**
	 * When _saveInternal is false, sZipFile is treated as a directory that holds jellycarres.zip;
	 * when true, sZipFile is ignored and the files-directory copy is opened.
	 */
	public ZipInstaller(JellyCar3Activity activity, String sPathToInstall, String sZipFile, boolean _saveInternal)
	{
		m_MainActivity		= activity;
		m_sPathToInstall	= sPathToInstall;
		m_sZipFile			= sZipFile;
		saveInternal = _saveInternal;
		useAM			= false;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		// Runs on the UI thread; progress[0] is the percentage published before each entry.
		if (m_MainActivity.m_ProgressDialog != null)
			if (m_MainActivity.m_ProgressDialog.isShowing() && !fullInstall)
				m_MainActivity.m_ProgressDialog.setMessage("Unpacking: " + Integer.toString(progress[0]) + "% complete");
	}
	
	@Override 
	protected Boolean doInBackground(Void... params) 
	{
        return _UnpackGameData(m_sZipFile);
	}
	
	@Override
	protected void onPostExecute(Boolean result) 
	{
		if (result == true)
		{
			if (m_MainActivity.m_ProgressDialog != null && m_MainActivity.m_ProgressDialog.isShowing())
			{
				m_MainActivity.m_ProgressDialog.dismiss();
			}
			
			m_MainActivity.ResourcesLoaded();
			m_MainActivity.NotifyAboutApplicationIsInstalled(fullInstall);
		}//if (result == true)
		else
		{
			// On failure the existing dialog is reused for the error text and shown even if
			// fullInstall kept it hidden.
			if (m_MainActivity.m_ProgressDialog != null)
			{
				m_MainActivity.m_ProgressDialog.setTitle(ERROR_UNPACKING_TITLE);
				m_MainActivity.m_ProgressDialog.setMessage(ERROR_UNPACKING_TEXT);
				if (m_MainActivity.m_ProgressDialog.isShowing() == false)
					m_MainActivity.m_ProgressDialog.show();
			}
		}
	}//protected void onPostExecute(Boolean result)
	
	@Override
	protected void onPreExecute() 
	{
		if (!fullInstall)
		{
			if (m_MainActivity.m_ProgressDialog == null)
			{
				m_MainActivity.m_ProgressDialog = new ProgressDialog(m_MainActivity);
			}//(m_MainActivity.m_ProgressDialog == null)
			
			m_MainActivity.m_ProgressDialog.setTitle(PROGRESS_SCREEN_TITLE);
			m_MainActivity.m_ProgressDialog.setMessage("Complete: 0% complete");
			if (m_MainActivity.m_ProgressDialog.isShowing() == false)
				m_MainActivity.m_ProgressDialog.show();
		}
	}//protected void onPreExecute()
	
	private boolean _UnpackGameData(String sPathToZIP)
	{
		// One 1 MiB buffer serves both the asset copy and every entry's extraction.
		byte[] fileContent = new byte[1048576];
		ZipFile zipfile = null;
		try
		{
			// An archive in the app's assets is first copied to the app files directory.
			if(useAM)
			{
				InputStream assetStream = _AM.open(sPathToZIP);
				FileOutputStream fileCopy = new FileOutputStream(new File(m_MainActivity.getFilesDir(), "jellycarres.zip"));
				int iReadCount;
				while ( -1 != (iReadCount = assetStream.read(fileContent)) )
				{
					fileCopy.write(fileContent, 0, iReadCount);
				}
				fileCopy.close();
				assetStream.close();
			}
			if(saveInternal)
			{
				zipfile = new ZipFile(new File(m_MainActivity.getFilesDir(), "jellycarres.zip"));
			}
			else
			{
				zipfile = new ZipFile(sPathToZIP + "/jellycarres.zip");
			}
			int iEntrysCount = zipfile.size();
			int iEntrysProcessed = 0;
			
			// A trailing separator makes the prefix check exact: with install dir /data/game, an
			// entry resolving to /data/game-other/x fails because it does not start with
			// /data/game/.
			String sInstallDir = new File(m_sPathToInstall).getCanonicalPath() + File.separator;
			int iBufferSize = 262144;
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();)
			{
			   // Computed before the entry is handled, so with 4 entries the values are 0, 25, 50
			   // and 75; an empty archive never enters the loop, so there is no division by zero.
			   final int iPercents = iEntrysProcessed*100 / iEntrysCount;
			   this.publishProgress( iPercents );
		
			   ZipEntry entry = e.nextElement();
			   File fOutFile = new File(m_sPathToInstall, entry.getName());
			   // Skip entries that would land outside the install directory
			   if ( !fOutFile.getCanonicalPath().startsWith(sInstallDir) )
			   {
				   // Skipped entries still count toward progress.
				   ++iEntrysProcessed;
				   continue;
			   }
			   if ( entry.isDirectory() )
			   {
				   fOutFile.mkdirs();
			   }
			   else
			   {
				   // Parent folders are created here because a file's directory entry may be
				   // absent from the archive or come after the file.
				   if ( false == fOutFile.getParentFile().exists() )
				   {
					   fOutFile.getParentFile().mkdirs();
				   }//if ( false == fOutFile.getParentFile().exists() )
				   
				   BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry), iBufferSize);
				   BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fOutFile), iBufferSize);
				   try
				   {
					   while ( true )
					   {
						   final int iReadCount = inputStream.read(fileContent, 0, fileContent.length);
						   if ( -1 == iReadCount )
						   {
							   break;
						   }
						   else
						   {
							   outputStream.write(fileContent, 0, iReadCount);
						   }
					   }//while ( true )
				   }//try
				   finally
				   {
					   // The finally block closes the streams when a read or write throws; the
					   // exception then reaches the outer catch.
					   outputStream.close();
					   inputStream.close();
				   }//finally
			   }//else
			   ++iEntrysProcessed;
			}//for (Enumeration e = zipfile.entries(); e.hasMoreElements();)
			// True only when every entry was handled without an exception; any exception returns
			// false and leaves already-extracted files in place.
			return true;
		}//try
		catch (final Exception e)
		{
			e.printStackTrace();
			Log.i("JellyCar3", "ZipInstaller _UnpackGameData false");
		}//catch
		finally
		{
			// Closing the archive also closes an entry stream that a failed entry left open.
			if (zipfile != null)
				try { zipfile.close(); } catch (IOException e) { e.printStackTrace(); }
		}//finally
		return false;
	}//private boolean _UnpackGameData(String sPathToZIP)
}//public class ZipInstaller
