package mpp.JellyCar3;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled "Data" asset tree to external or internal storage on a worker thread, posting
 * progress to the activity handler.
 */
public class DataExtractor extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * Size of the whole data set in bytes; less what is already copied, it is the free-space
	 * threshold for picking a location, and it is the progress denominator.
	 */
	public static int totalBytes = 39191608;
	JellyCar3Activity _JC3 = null;
	static boolean isRunning = false;
	public static boolean forceInternal = false;
	public static boolean forceExternal = false;

	AssetManager assetManager = null;
	
	private boolean isFullInstalled = false;

	private boolean isInstalled = false;
	
	/**
	 * Set when a file finds no room or fails to copy; the copy stops and the task fails.
	 */
	private boolean copyFailed = false;
	
	int totalReadCount = 0;

	byte[] fileContent = new byte[1 * 4096 * 1024];

	DataExtractor(JellyCar3Activity JC3) {
		_JC3 = JC3;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) { 
		
		Log.i("JellyCar3", "DataExtractor Do in background start?");
		
		// Static, so a second task started while one runs returns false at once; only
		// onPostExecute with a true result, or a failed copy, clears it.
		if(isRunning)
		{
			return false;
		}
		
		Log.i("JellyCar3", "DataExtractor Do in background isRunning?" + String.valueOf(isInstalled));
		
		isRunning = true;
		
		Log.i("JellyCar3", "DataExtractor isInstalled = " + String.valueOf(isInstalled));
		
		// Set in onPreExecute; an existing install skips the copy but still returns true so
		// onPostExecute runs the setup calls.
		if(isInstalled)
		{
			return true;
		}
		
		Log.i("JellyCar3", "DataExtractor Do in background run?");

		_JC3.m_handler.sendEmptyMessage(JellyCar3Activity.LOCKTEXTURES);
		
		assetManager = _JC3.getAssets();

		totalReadCount = 0;

		Log.i("JellyCar3", "DataExtractor Do in background moveAssets");

		moveAssets("Data");

		// A failed copy is not reported as installed, and the next resume tries again.
		if(copyFailed)
		{
			isRunning = false;
			return false;
		}

		// The previous install is removed only after every asset has been copied to the forced
		// location.
		if(forceExternal)
			_JC3.DeletePreviousInstall(true, _JC3.getPackageName());
		else if(forceInternal)
			_JC3.DeletePreviousInstall(false, _JC3.getPackageName());

		Log.i("JellyCar3", "DataExtractor Do in background done");

		return true;
	}

	//Recursive function to dump data from assets....
	private void moveAssets( String path )
	{
		String[] files = null;

		try {
			files = assetManager.list(path);
		} catch(IOException e) {
			e.printStackTrace(); 
		}

		for(String filename : files)
		{
			InputStream streamInput = null;
			try {

				long exBytesAvailable = 0;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					File ex = new File ("/sdcard");
					StatFs exStat = new StatFs(ex.getPath());
					// Cast before multiplying so two ints cannot overflow, e.g. 1,000,000 blocks
					// of 4096 bytes is about 4.1 billion.
					exBytesAvailable = (long) exStat.getFreeBlocks() * exStat.getBlockSize();
				}

				File data = Environment.getDataDirectory();
				StatFs inStat = new StatFs(data.getPath());
				long inBytesAvailable = (long) inStat.getFreeBlocks() * inStat.getBlockSize();
				
				// A forced location zeroes the other side's free space, leaving the forced side as
				// the only candidate.
				if(forceExternal)
					inBytesAvailable = 0;
				else if(forceInternal)
					exBytesAvailable = 0;

				streamInput = assetManager.open(path + "/" + filename);

				File file = null;
				// External is preferred; each entry is checked against what remains to copy, so the
				// space the copy itself takes does not move the rest of the data elsewhere.
				if(exBytesAvailable >= totalBytes - totalReadCount)
				{
					_JC3.setDataStoreageLocation(false, _JC3.getPackageName());
					file = new File( "/sdcard/" + "JellyCar3" + "/" + path + "/", filename);
				}
				else if(inBytesAvailable >= totalBytes - totalReadCount)
				{
					_JC3.setDataStoreageLocation(true, _JC3.getPackageName());
					file = new File( "data/data/" + _JC3.getPackageName() + "/files/"+ path + "/", filename);
				}
				else 
				{
					Log.e("JellyCar3", "DataExtractor Error Storage Full");
					throw new IOException("Storage Full");
				}
				
				

				if(file.isDirectory())
					file.mkdirs();
				else {
					if(!file.getParentFile().exists())
						file.getParentFile().mkdirs();
				}

				OutputStream streamOutput = new FileOutputStream(file);

				// Copy files with buffer
				int iReadCount;

				Message msg = new Message();
				Bundle data2 = new Bundle();
				data2.putString("msg", "Complete: ");
				data2.putString("title","Initialize...");
				msg.setData(data2);

				while( true )
				{
					iReadCount = streamInput.read( fileContent, 0, fileContent.length );

					if( iReadCount == -1 )
					{
						break;
					}
					
					

					streamOutput.write( fileContent, 0, iReadCount );
					totalReadCount += iReadCount;

					// Forced relocation copies silently, with no progress messages.
					if(forceExternal || forceInternal)
						continue;
					
					msg.what = JellyCar3Activity.UPDATEDIALOG;
					// Running total across all files, e.g. 19,595,804 of 39,191,608 bytes gives
					// 50.
					msg.arg1 = (int) (((float)totalReadCount / (float)totalBytes) * 100.0F);
					// Each update gets its own copy; a queued message must not be re-sent
					_JC3.m_handler.sendMessage(Message.obtain(msg));
				}

				streamOutput.flush();
				streamOutput.close();

				streamInput.close();

			}
			catch( Exception e )
			{
				// An entry that fails to open as a file is treated as a subfolder and walked
				// recursively. A file with no room, or that fails to copy, ends the copy with the
				// storage full message.
				if(streamInput == null)
					moveAssets(path + "/" + filename);
				else
				{
					copyFailed = true;
					_JC3.m_handler.sendEmptyMessage(JellyCar3Activity.STORAGEFULL);
				}
			}
			if(copyFailed)
				return;
			
			// A .nomedia file goes in each folder visited, using the same location rule as the
			// copy.
			try {
				long exBytesAvailable = 0;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					File ex = new File ("/sdcard");
					StatFs exStat = new StatFs(ex.getPath());
					exBytesAvailable = (long) exStat.getFreeBlocks() * exStat.getBlockSize();
				}

				File data = Environment.getDataDirectory();
				StatFs inStat = new StatFs(data.getPath());
				long inBytesAvailable = (long) inStat.getFreeBlocks() * inStat.getBlockSize();
				
				if(forceExternal)
					inBytesAvailable = 0;
				else if(forceInternal)
					exBytesAvailable = 0;
				
				File file = null;
				boolean doNothing = false;
				if(exBytesAvailable >= totalBytes - totalReadCount)
				{
					_JC3.setDataStoreageLocation(false, _JC3.getPackageName());
					file = new File( "/sdcard/" + "JellyCar3" + "/" + path + "/", ".nomedia");
				}
				else if(inBytesAvailable >= totalBytes - totalReadCount)
				{
					_JC3.setDataStoreageLocation(true, _JC3.getPackageName());
					file = new File( "data/data/" + _JC3.getPackageName() + "/files/"+ path + "/", ".nomedia");
				}
				else 
					doNothing = true;
				
				
				if(!doNothing)
					file.createNewFile();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so isInstalled is settled before the
		// background check.
		if(_JC3.IsApplicationInstalled(_JC3.getPackageName(), true))
		{
			Log.i("JellyCar3", "DataExtractor Do in background full install true");
			isInstalled = true;
			isFullInstalled = true;
		} 
		else if(_JC3.IsApplicationInstalled(_JC3.getPackageName(), false))
		{
			Log.i("JellyCar3", "DataExtractor Do in background partial install true");
			isInstalled = true;
		}
		else 
		{
			if(forceExternal || forceInternal)
				return;
			
			Message msg = Message.obtain();
			msg.what = JellyCar3Activity.CREATEDIALOG;
			Bundle data2 = new Bundle();
			data2.putString("title","Initialize...");
			msg.setData(data2);
			_JC3.m_handler.sendMessage(msg);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		if(_JC3.m_ProgressDialog != null)
			Log.i("JellyCar3", "_JC3.m_ProgressDialog.isShowing() = " + String.valueOf(_JC3.m_ProgressDialog.isShowing()));
		if(_JC3.m_ProgressDialog != null && _JC3.m_ProgressDialog.isShowing())
		{
			_JC3.m_ProgressDialog.dismiss();
		}

		if(result)
		{
            isRunning = false;
			_JC3.NotifyAboutApplicationIsInstalled(isFullInstalled);
			_JC3.SetUpApplicationDirectorys();
			_JC3.ResourcesLoaded();
			if(!isFullInstalled)
				_JC3.m_handler.sendEmptyMessage(JellyCar3Activity.EXECRESOURCEDOWNLOADER);
		}
	}
}
