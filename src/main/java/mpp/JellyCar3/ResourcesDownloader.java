/*
 * Downloads the game's resource archive once per install and hands it to ZipInstaller, showing the
 * player progress and failure dialogs along the way. The constructor picks the archive URL from
 * the renderer's texture-compression extensions and localizes the static UI strings. onPreExecute
 * runs on the UI thread and sets the installed flag and dontrun, which doInBackground then reads
 * to decide whether to stream the archive to external or internal storage. onPostExecute either
 * starts unpacking or offers retry and close buttons, and a retry starts a fresh instance. The
 * activity's m_ProgressDialog and m_ConnectFailedDialog are shared across these steps and across
 * retried instances.
 */
package mpp.JellyCar3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs with no input, reports whole-number percentages and returns whether the archive is ready to
 * unpack.
 */
public class ResourcesDownloader extends AsyncTask <Void, Integer, Boolean>
{
	// Debug flags
	public static boolean USE_REAL_CONNECTION = true;
	
	// Resources server URLs
		public static String SERVER_RESOURCE_FILE_URL = "https://jc3-resources.example/base/jellycarres.zip";

	// Resources paths
	public static String STORED_SERVER_RESOURCE_FILE_PATH_EXTERNAL = "/sdcard/JellyCar3/jellycarres.zip";
	public static String STORED_SERVER_RESOURCE_FILE_DIR_EXTERNAL = "/sdcard/JellyCar3";
	/**
	 * A bare file name because it is passed to openFileOutput, which places it in the app's
	 * private files directory.
	 */
	public static String STORED_SERVER_RESOURCE_FILE_PATH_INTERNAL = "jellycarres.zip";
	public static String UNPACK_ZIP_PATH_EXTERNAL = "/sdcard/JellyCar3";
	public static String UNPACK_ZIP_PATH_INTERNAL = "";
	
	// UI messages
	public static String PROGRESS_SCREEN_TITLE = "Verifying game data";
	/**
	 * These fields are static, so the constructor's translations replace them for every later
	 * instance as well; an unrecognized region keeps whatever values they already hold.
	 */
	public static String CONNECTION_FAILED_TITLE = "Internet connection not detected";
	public static String CONNECTION_FAILED_MESSAGE = "No internet connection detected!";
	public static String DOWNLOADINSTALL_ERROR_TITLE = "ERROR";
	public static String PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT = "Download complete!";
	public static String ERROR_UNPACKING_GAME_RESOURCES_TEXT = "Error unpacking game resources !";
	public static String ERROR_DOWNLOADING_COPYING = "Error of downloading/copying data files!";
	public static String DOWNLOADING_RESOURCES_MESSAGE = "Downloading resources: ";
	public static String BUTTON_TEXT_RETRY = "Retry download";
	public static String BUTTON_TEXT_CLOSEAPP = "Close app";

	// Application activity reference
	private JellyCar3Activity m_MainActivity = null;
	/**
	 * Set only by _UpdateInstalledStatus in onPreExecute, then read by doInBackground and
	 * onPostExecute, so onPreExecute must run first.
	 */
	private boolean m_bInstalledFlag;
	
	/**
	 * Set by onPreExecute when the background work must not run; it makes doInBackground return
	 * false and keeps onPostExecute from showing the download error dialog.
	 */
	boolean dontrun = false;
	
	//Whether the archive was saved to internal storage.
	private boolean savedInternal = false;
	
	//The Amount Required to be there.
	private int maxCount = 47245377;
	
	
	/**
	 * Must be built on a thread that can read the activity's renderer and resources, and the
	 * renderer's SupportedExtensions must already be filled in because indexOf is called on it.
	 */
	public ResourcesDownloader(JellyCar3Activity activity)
	{
		m_MainActivity = activity;
		
		// The cast requires mGLView to be a DemoGLSurfaceView.
		String SupportedExtensions = ((DemoGLSurfaceView)m_MainActivity.mGLView).mRenderer.SupportedExtensions;
		
		//If we have DXT1 Support, Activate it.
		if (SupportedExtensions.indexOf("GL_EXT_texture_compression_dxt1") != -1)
		{
			// The checks run in order and stop at the first match, so a device that reports both
			// DXT1 and ATITC gets the dxt archive; if nothing matches, the static URL keeps its
			// current value.
			SERVER_RESOURCE_FILE_URL = "https://jc3-resources.example/dxt/jellycarres.zip";
		}
		//If we have IMGTECH Support, Activate it.
		else if (SupportedExtensions.indexOf("GL_IMG_texture_compression_pvrtc") != -1)
		{
			SERVER_RESOURCE_FILE_URL = "https://jc3-resources.example/base/jellycarres.zip";
		}
		//If we have S3TC Support, Activate it.
		else if (SupportedExtensions.indexOf("GL_EXT_texture_compression_s3tc") != -1)
		{
			SERVER_RESOURCE_FILE_URL = "https://jc3-resources.example/base/jellycarres.zip";
		}
		//If we have ATITC Support, Activate it.
		else if (SupportedExtensions.indexOf("GL_ATI_texture_compression_atitc") != -1 || SupportedExtensions.indexOf("GL_AMD_compressed_ATC_texture") != -1)
		{
			// Either of the two ATC extension names selects the ati archive.
			SERVER_RESOURCE_FILE_URL = "https://jc3-resources.example/ati/jellycarres.zip";
		}
		//If we have ETC1 Support, Activate it.
		else if (SupportedExtensions.indexOf("GL_OES_compressed_ETC1_RGB8_texture") != -1)
		{
			SERVER_RESOURCE_FILE_URL = "https://jc3-resources.example/base/jellycarres.zip";
		}
		
		
		//Translate set up
		if(JellyCar3Activity.currRegion==JellyCar3Activity.ENGLISH_NTSC)
		{
			// Each region branch loads the same ten strings with that region's resource suffix.
			PROGRESS_SCREEN_TITLE = activity.getResources().getString(R.string.PROGRESS_SCREEN_TITLE_EN);
			CONNECTION_FAILED_TITLE = activity.getResources().getString(R.string.CONNECTION_FAILED_TITLE_EN);
			CONNECTION_FAILED_MESSAGE = activity.getResources().getString(R.string.CONNECTION_FAILED_MESSAGE_EN);
			DOWNLOADINSTALL_ERROR_TITLE = activity.getResources().getString(R.string.DOWNLOADINSTALL_ERROR_TITLE_EN);
			PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT= activity.getResources().getString(R.string.PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT_EN);
			ERROR_UNPACKING_GAME_RESOURCES_TEXT= activity.getResources().getString(R.string.ERROR_UNPACKING_GAME_RESOURCES_TEXT_EN);
			ERROR_DOWNLOADING_COPYING= activity.getResources().getString(R.string.ERROR_DOWNLOADING_COPYING_EN);
			DOWNLOADING_RESOURCES_MESSAGE= activity.getResources().getString(R.string.DOWNLOADING_RESOURCES_MESSAGE_EN);
			BUTTON_TEXT_RETRY = activity.getResources().getString(R.string.BUTTON_TEXT_RETRY_EN);
			BUTTON_TEXT_CLOSEAPP = activity.getResources().getString(R.string.BUTTON_TEXT_CLOSEAPP_EN);
		}
		else if(JellyCar3Activity.currRegion==JellyCar3Activity.FRENCH_NTSC)
		{
			PROGRESS_SCREEN_TITLE = activity.getResources().getString(R.string.PROGRESS_SCREEN_TITLE_FR);
			CONNECTION_FAILED_TITLE = activity.getResources().getString(R.string.CONNECTION_FAILED_TITLE_FR);
			CONNECTION_FAILED_MESSAGE = activity.getResources().getString(R.string.CONNECTION_FAILED_MESSAGE_FR);
			DOWNLOADINSTALL_ERROR_TITLE = activity.getResources().getString(R.string.DOWNLOADINSTALL_ERROR_TITLE_FR);
			PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT= activity.getResources().getString(R.string.PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT_FR);
			ERROR_UNPACKING_GAME_RESOURCES_TEXT= activity.getResources().getString(R.string.ERROR_UNPACKING_GAME_RESOURCES_TEXT_FR);
			ERROR_DOWNLOADING_COPYING= activity.getResources().getString(R.string.ERROR_DOWNLOADING_COPYING_FR);
			DOWNLOADING_RESOURCES_MESSAGE= activity.getResources().getString(R.string.DOWNLOADING_RESOURCES_MESSAGE_FR);
			BUTTON_TEXT_RETRY = activity.getResources().getString(R.string.BUTTON_TEXT_RETRY_FR);
			BUTTON_TEXT_CLOSEAPP = activity.getResources().getString(R.string.BUTTON_TEXT_CLOSEAPP_FR);
		}
		else if(JellyCar3Activity.currRegion==JellyCar3Activity.GERMAN)
		{
			PROGRESS_SCREEN_TITLE = activity.getResources().getString(R.string.PROGRESS_SCREEN_TITLE_GM);
			CONNECTION_FAILED_TITLE = activity.getResources().getString(R.string.CONNECTION_FAILED_TITLE_GM);
			CONNECTION_FAILED_MESSAGE = activity.getResources().getString(R.string.CONNECTION_FAILED_MESSAGE_GM);
			DOWNLOADINSTALL_ERROR_TITLE = activity.getResources().getString(R.string.DOWNLOADINSTALL_ERROR_TITLE_GM);
			PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT= activity.getResources().getString(R.string.PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT_GM);
			ERROR_UNPACKING_GAME_RESOURCES_TEXT= activity.getResources().getString(R.string.ERROR_UNPACKING_GAME_RESOURCES_TEXT_GM);
			ERROR_DOWNLOADING_COPYING= activity.getResources().getString(R.string.ERROR_DOWNLOADING_COPYING_GM);
			DOWNLOADING_RESOURCES_MESSAGE= activity.getResources().getString(R.string.DOWNLOADING_RESOURCES_MESSAGE_GM);
			BUTTON_TEXT_RETRY = activity.getResources().getString(R.string.BUTTON_TEXT_RETRY_GM);
			BUTTON_TEXT_CLOSEAPP = activity.getResources().getString(R.string.BUTTON_TEXT_CLOSEAPP_GM);
		}
		else if(JellyCar3Activity.currRegion==JellyCar3Activity.ITALIAN)
		{
			PROGRESS_SCREEN_TITLE = activity.getResources().getString(R.string.PROGRESS_SCREEN_TITLE_IT);
			CONNECTION_FAILED_TITLE = activity.getResources().getString(R.string.CONNECTION_FAILED_TITLE_IT);
			CONNECTION_FAILED_MESSAGE = activity.getResources().getString(R.string.CONNECTION_FAILED_MESSAGE_IT);
			DOWNLOADINSTALL_ERROR_TITLE = activity.getResources().getString(R.string.DOWNLOADINSTALL_ERROR_TITLE_IT);
			PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT= activity.getResources().getString(R.string.PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT_IT);
			ERROR_UNPACKING_GAME_RESOURCES_TEXT= activity.getResources().getString(R.string.ERROR_UNPACKING_GAME_RESOURCES_TEXT_IT);
			ERROR_DOWNLOADING_COPYING= activity.getResources().getString(R.string.ERROR_DOWNLOADING_COPYING_IT);
			DOWNLOADING_RESOURCES_MESSAGE= activity.getResources().getString(R.string.DOWNLOADING_RESOURCES_MESSAGE_IT);
			BUTTON_TEXT_RETRY = activity.getResources().getString(R.string.BUTTON_TEXT_RETRY_IT);
			BUTTON_TEXT_CLOSEAPP = activity.getResources().getString(R.string.BUTTON_TEXT_CLOSEAPP_IT);	
		}
		else if(JellyCar3Activity.currRegion==JellyCar3Activity.JAPANESE)
		{
			PROGRESS_SCREEN_TITLE = activity.getResources().getString(R.string.PROGRESS_SCREEN_TITLE_JP);
			CONNECTION_FAILED_TITLE = activity.getResources().getString(R.string.CONNECTION_FAILED_TITLE_JP);
			CONNECTION_FAILED_MESSAGE = activity.getResources().getString(R.string.CONNECTION_FAILED_MESSAGE_JP);
			DOWNLOADINSTALL_ERROR_TITLE = activity.getResources().getString(R.string.DOWNLOADINSTALL_ERROR_TITLE_JP);
			PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT= activity.getResources().getString(R.string.PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT_JP);
			ERROR_UNPACKING_GAME_RESOURCES_TEXT= activity.getResources().getString(R.string.ERROR_UNPACKING_GAME_RESOURCES_TEXT_JP);
			ERROR_DOWNLOADING_COPYING= activity.getResources().getString(R.string.ERROR_DOWNLOADING_COPYING_JP);
			DOWNLOADING_RESOURCES_MESSAGE= activity.getResources().getString(R.string.DOWNLOADING_RESOURCES_MESSAGE_JP);
			BUTTON_TEXT_RETRY = activity.getResources().getString(R.string.BUTTON_TEXT_RETRY_JP);
			BUTTON_TEXT_CLOSEAPP = activity.getResources().getString(R.string.BUTTON_TEXT_CLOSEAPP_JP);
		}
		else if(JellyCar3Activity.currRegion==JellyCar3Activity.SPANISH_NTSC)
		{
			PROGRESS_SCREEN_TITLE = activity.getResources().getString(R.string.PROGRESS_SCREEN_TITLE_SP);
			CONNECTION_FAILED_TITLE = activity.getResources().getString(R.string.CONNECTION_FAILED_TITLE_SP);
			CONNECTION_FAILED_MESSAGE = activity.getResources().getString(R.string.CONNECTION_FAILED_MESSAGE_SP);
			DOWNLOADINSTALL_ERROR_TITLE = activity.getResources().getString(R.string.DOWNLOADINSTALL_ERROR_TITLE_SP);
			PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT= activity.getResources().getString(R.string.PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT_SP);
			ERROR_UNPACKING_GAME_RESOURCES_TEXT= activity.getResources().getString(R.string.ERROR_UNPACKING_GAME_RESOURCES_TEXT_SP);
			ERROR_DOWNLOADING_COPYING= activity.getResources().getString(R.string.ERROR_DOWNLOADING_COPYING_SP);
			DOWNLOADING_RESOURCES_MESSAGE= activity.getResources().getString(R.string.DOWNLOADING_RESOURCES_MESSAGE_SP);
			BUTTON_TEXT_RETRY = activity.getResources().getString(R.string.BUTTON_TEXT_RETRY_SP);
			BUTTON_TEXT_CLOSEAPP = activity.getResources().getString(R.string.BUTTON_TEXT_CLOSEAPP_SP);
		}
	}
	
	/**
	 * Asks the activity whether the application counts as installed, passing this package's name
	 * and true, and caches the answer for the other lifecycle methods.
	 */
	private void _UpdateInstalledStatus()
	{
		m_bInstalledFlag = m_MainActivity.IsApplicationInstalled(m_MainActivity.getPackageName(), true);
	}
	
	private boolean _IsAlreadyInstalled()
	{
		return m_bInstalledFlag;
	}

	/**
	 * Runs off the UI thread. It returns true at once when already installed and false when
	 * onPreExecute set dontrun; otherwise true means the archive was written or found, and false
	 * means an IOException occurred.
	 */
	@Override
	protected Boolean doInBackground(Void... params)
	{
		if(_IsAlreadyInstalled())
			return true;
		
		if(dontrun)
			return false;
		
		try
		{		
			/// 1. Choose what data gonna be processed
			String sLoadingText;
			if(USE_REAL_CONNECTION)
			{
				sLoadingText = SERVER_RESOURCE_FILE_URL;
			}
			else
			{
				sLoadingText = STORED_SERVER_RESOURCE_FILE_PATH_EXTERNAL;
			}
			/// 2. Download/Copy file
			// Download
			if(USE_REAL_CONNECTION)
			{
				URL url = new URL(sLoadingText);	
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				// Opening the stream performs the request, so a network or HTTP failure surfaces
				// here as an IOException and ends in false.
				InputStream streamInput = connection.getInputStream();
				OutputStream streamOutput = null;
				
				long exBytesAvailable = 0;
				// Without mounted external media the external free space stays 0, so the external
				// branch below can never be taken.
				if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
				{
					StatFs exStat = new StatFs("/sdcard");
					// The cast to long before multiplying avoids int overflow: for example,
					// 20,000,000 free blocks of 4096 bytes is 81,920,000,000 bytes, far beyond the
					// int range.
					exBytesAvailable = (long)exStat.getFreeBlocks() * exStat.getBlockSize();
				}
				StatFs inStat = new StatFs(Environment.getDataDirectory().getPath());
				long inBytesAvailable = (long)inStat.getFreeBlocks() * inStat.getBlockSize();
				
				// External storage is preferred whenever it has at least maxCount (47,245,377)
				// bytes free, and the activity is told which location holds the data.
				if(exBytesAvailable>=maxCount)
				{
					new File(STORED_SERVER_RESOURCE_FILE_DIR_EXTERNAL).mkdirs();
					File fileOutput = new File(STORED_SERVER_RESOURCE_FILE_PATH_EXTERNAL);	
					streamOutput = new FileOutputStream(fileOutput);
					m_MainActivity.setDataStoreageLocation(false, m_MainActivity.getPackageName());
				}
				else if(inBytesAvailable>=maxCount)
				{
					// Tells onPostExecute which ZipInstaller arguments to use.
					savedInternal = true;
					streamOutput = m_MainActivity.openFileOutput(STORED_SERVER_RESOURCE_FILE_PATH_INTERNAL, Context.MODE_PRIVATE);		
					m_MainActivity.setDataStoreageLocation(true, m_MainActivity.getPackageName());
				}
				else
				{
					// With neither location large enough, the catch below turns this into a false
					// result and the error dialog.
					throw new IOException("No internal or external storage space!");
				}
				
				// A 4 MiB buffer (4,194,304 bytes), so each read can move progress by several
				// percent.
				byte[] fileContent = new byte[4*1024*1024];

				
				int iReadCount; int currCount = 0; int prevPerc = 0; int newPerc = 0;
				
				while ( (iReadCount = streamInput.read(fileContent, 0, fileContent.length)) != -1 )
				{
					// Percent is measured against the fixed maxCount, not the server's reported
					// length; after one full buffer, 4,194,304 / 47,245,377 ≈ 0.0888, giving 8
					// after truncation.
					currCount += iReadCount; newPerc = (int)((float)currCount/maxCount*100);
					
					// Publishing only on change avoids flooding the UI thread with identical
					// updates.
					if(newPerc!=prevPerc)
					{
						prevPerc = newPerc;
						publishProgress(newPerc);
					}
					
					streamOutput.write(fileContent, 0, iReadCount);
				}

				streamOutput.close();		
				streamInput.close();
			}
			else
			{
				// Check for file presence
				File fileZip = new File(sLoadingText);
				// canRead is false both when the file is missing and when it cannot be read.
				if(!fileZip.canRead())
				{
					throw new IOException("Cant read stored zip !");
				}
			}
		}
		catch(IOException exception)
		{
			// Every IOException raised above, from opening, storage checks, reading or writing,
			// ends here and yields false.
			exception.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs on the UI thread with doInBackground's result.
	 */
	@Override
	protected void onPostExecute(Boolean result)
	{
		if(result)
		{
			if(!_IsAlreadyInstalled())
			{
				// Reuses the progress dialog that onPreExecute created for the download.
				m_MainActivity.m_ProgressDialog.setMessage(PROGRESS_SCREEN_DOWNLOAD_COMPLETE_TEXT);
				
				// For external storage the unpack target and the archive's directory are passed
				// with false; for internal storage the internal unpack path and the archive's file
				// name are passed with true.
				if(!savedInternal) new ZipInstaller(m_MainActivity, UNPACK_ZIP_PATH_EXTERNAL, STORED_SERVER_RESOURCE_FILE_DIR_EXTERNAL, false).execute();
				else new ZipInstaller(m_MainActivity, UNPACK_ZIP_PATH_INTERNAL, STORED_SERVER_RESOURCE_FILE_PATH_INTERNAL, true).execute();
			}
			else
			{
				// Installed already, so only leftover UI needs clearing.
				if(m_MainActivity.m_ProgressDialog != null)
				{
					m_MainActivity.m_ProgressDialog.dismiss();
				}
			}
		}
		else if(!dontrun)
		{
			// Reached only for a failed download while dontrun is false; when dontrun was set,
			// onPreExecute already showed the no-connection dialog or left the existing progress
			// dialog in place, so no second dialog appears.
			if(m_MainActivity.m_ProgressDialog != null)
			{
				m_MainActivity.m_ProgressDialog.dismiss();
			}
			AlertDialog.Builder b=new AlertDialog.Builder(m_MainActivity);
			// Stored on the activity so the retry handler and a later onPreExecute can find and
			// dismiss it.
			m_MainActivity.m_ConnectFailedDialog = b.create();
			m_MainActivity.m_ConnectFailedDialog.setTitle(DOWNLOADINSTALL_ERROR_TITLE);
			m_MainActivity.m_ConnectFailedDialog.setMessage(ERROR_DOWNLOADING_COPYING);
			// Not cancelable, so the player must pick close or retry.
			m_MainActivity.m_ConnectFailedDialog.setCancelable(false);
			
			m_MainActivity.m_ConnectFailedDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					   BUTTON_TEXT_CLOSEAPP,
					   new DialogInterface.OnClickListener()
					   {
			                 public void onClick(DialogInterface dialog, int whichButton)
			                 {
			                	 m_MainActivity.finish(); 
			                 }
			           });
			
			m_MainActivity.m_ConnectFailedDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					   BUTTON_TEXT_RETRY,
					   new DialogInterface.OnClickListener()
					   {
			                 public void onClick(DialogInterface dialog, int whichButton)
			                 {
			            	        // Both dialogs are dismissed and set to null before the new
			            	        // task starts, so its onPreExecute skips the early-return
			            	        // branch that applies when a progress dialog still exists.
			            	        m_MainActivity.m_ConnectFailedDialog.dismiss();
			            	        m_MainActivity.m_ConnectFailedDialog=null;
			            	        if(m_MainActivity.m_ProgressDialog != null)
			            	        {  
			            	        	 m_MainActivity.m_ProgressDialog.dismiss();
			             	            m_MainActivity.m_ProgressDialog=null;
			            	        }
									// A new instance is needed because an AsyncTask can be
									// executed only once.
									new ResourcesDownloader(m_MainActivity).execute();
			                 }
			           });
			m_MainActivity.m_ConnectFailedDialog.show();
		}
		
	}
	
	/**
	 * Runs on the UI thread before doInBackground and decides, through m_bInstalledFlag and
	 * dontrun, whether any download happens.
	 */
	@Override
	protected void onPreExecute()
	{
		_UpdateInstalledStatus();
		
		if(m_bInstalledFlag)
		{
			// When installed, the activity is told right away; doInBackground then returns true
			// and onPostExecute only dismisses a progress dialog if one exists.
			m_MainActivity.ResourcesLoaded();
			m_MainActivity.NotifyAboutApplicationIsInstalled(true);
		}
		else
		{
			// Check connectivity first
    		ConnectivityManager cm = (ConnectivityManager) m_MainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    		
    		// Close/Dismiss all dialogs
    		if(m_MainActivity.m_ProgressDialog != null)
    		{
    			// An existing progress dialog together with an active or starting network
    			// connection sets dontrun and returns, leaving every dialog as it is and skipping
    			// the download.
    			if(cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting())
            	{
    				dontrun = true;
            		return;
            	}
    			else
    			{
					// Without a network, the old progress dialog is removed before the connection
					// dialog replaces it.
					m_MainActivity.m_ProgressDialog.dismiss();
					// Hide progress dialog
				}
    		}
    		// Any earlier failure dialog is removed so two do not stack.
    		if(m_MainActivity.m_ConnectFailedDialog != null)
    		{
    			m_MainActivity.m_ConnectFailedDialog.dismiss();
    		}
        	 
        	// Chose action
        	if(cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting())
    	   {
        		
        		 // No network: the dialog offers close or retry, and its retry handler starts a
        		 // fresh instance just as the download error dialog does.
        		 AlertDialog.Builder b=new AlertDialog.Builder(m_MainActivity);
	        	 m_MainActivity.m_ConnectFailedDialog = b.create();
	        	 m_MainActivity.m_ConnectFailedDialog.setTitle(CONNECTION_FAILED_TITLE);
	        	 m_MainActivity.m_ConnectFailedDialog.setMessage(CONNECTION_FAILED_MESSAGE);
	        	 m_MainActivity.m_ConnectFailedDialog.setCancelable(false);
	        	 
	        	 m_MainActivity.m_ConnectFailedDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
	        			 BUTTON_TEXT_CLOSEAPP,
							   new DialogInterface.OnClickListener()
							   {
					                 public void onClick(DialogInterface dialog, int whichButton)
					                 {
					                	 m_MainActivity.finish(); 
					                 }
					           });
	        	 
	        	 m_MainActivity.m_ConnectFailedDialog.setButton(DialogInterface.BUTTON_POSITIVE,
	        			 BUTTON_TEXT_RETRY,
							   new DialogInterface.OnClickListener()
							   {
					                 public void onClick(DialogInterface dialog, int whichButton)
					                 {
					            	        m_MainActivity.m_ConnectFailedDialog.dismiss();
					            	        m_MainActivity.m_ConnectFailedDialog=null;
					            	        if(m_MainActivity.m_ProgressDialog != null)
					            	        {  
					            	        	 m_MainActivity.m_ProgressDialog.dismiss();
					             	            m_MainActivity.m_ProgressDialog=null;
					            	        }
											new ResourcesDownloader(m_MainActivity).execute();
					                 }
					           });
	        	 m_MainActivity.m_ConnectFailedDialog.show();
	        	 // Keeps doInBackground from trying to download without a connection and keeps
	        	 // onPostExecute from adding a second error dialog.
	        	 dontrun=true;
        	 }
             else
             {
            	 // The outer branch already established that the flag is false, so the progress
            	 // dialog is always created here.
            	 if(!_IsAlreadyInstalled())
	        	 {
	        		 m_MainActivity.m_ProgressDialog = new ProgressDialog(m_MainActivity);
	    	         m_MainActivity.m_ProgressDialog.setTitle(PROGRESS_SCREEN_TITLE);
	    	         m_MainActivity.m_ProgressDialog.setCancelable(false);
	    	         // Indeterminate mode; the percentage is shown only through the message text
	    	         // that onProgressUpdate rewrites.
	    	         m_MainActivity.m_ProgressDialog.setIndeterminate(true);
	    	         m_MainActivity.m_ProgressDialog.setMessage(DOWNLOADING_RESOURCES_MESSAGE+"0%");
	    	         m_MainActivity.m_ProgressDialog.show();
	    	    	
	        	 }
	  
             }
			
		}
	}

	/**
	 * Runs on the UI thread for each publishProgress call; progress[0] is the single percentage
	 * passed, and the update is skipped if the dialog is gone or hidden.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
	        // If progress dialog active -> update it
	   	  if ( (m_MainActivity.m_ProgressDialog != null) && (m_MainActivity.m_ProgressDialog.isShowing()) )
	   	  {
	   		m_MainActivity.m_ProgressDialog.setMessage(DOWNLOADING_RESOURCES_MESSAGE+Integer.toString(progress[0])+"%");
	   	  }
	}		
	
}
