/*
 * Drives an OpenGL ES 2.0 game whose logic lives in native code. GLSurfaceView calls
 * onSurfaceCreated, onSurfaceChanged and onDrawFrame, and each drawn frame passes accelerometer
 * values, a posted back press and buffered touches to native methods before calling nativeUpdate.
 * While data is not loaded, while the view is taller than wide, or after a forced clear, a frame
 * only clears the screen. The first real frame picks a texture compression type and calls
 * nativeInit, and a surface created again after drawing has begun makes the next real frame
 * restore textures. Calls that native code makes back into this class reach the activity as
 * messages posted to its m_handler.
 */
package mpp.JellyCar3;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer 
{
	private static final String TAG = "DemoRenderer";

	/**
	 * Last tilt values sent to native, in units of standard gravity; each frame compares against
	 * them so unchanged readings are not sent again.
	 */
	static float fX = 0.0f;
	static float fY = 0.0f;
	static float fZ = 0.0f;

	/**
	 * Set by every constructor; the static snative methods forward to whichever instance was built
	 * last.
	 */
	public static DemoRenderer m_DemoRenderer;

	/**
	 * Stays -1 until the first onSurfaceChanged; only that first size is sent to native and used
	 * to clamp touches.
	 */
	static int m_iScreenWidth = -1;
	static int m_iScreenHeight = -1;
	
	static boolean m_bWrongOrientation = false;
	
	private static boolean m_bInitialSurfaceWasCreated = false; 
	
	/**
	 * Static, so it outlives a renderer instance; cleared when nativeUpdate returns false, which
	 * makes the next real frame run the init block again.
	 */
	private static boolean m_bGameWasInitialized = false;

	private static boolean m_bFirstRun = true;
	
	public boolean touchOkay = true;
	public boolean DataLoaded = false;
	
	public String SupportedExtensions = null;
	
	private native void SetScreenResolution(int width, int height);
	
    public DemoRenderer(Context context) 
    {
        m_pContext = context;
        
        m_DemoRenderer = this;
        
        // Ten touch slots; type -1 marks a slot as empty, and onDrawFrame sends no event for it.
        for( int iter = 0; iter < 10; iter++ )
		{
			myInput[iter] = new __input();
			myInput[iter].m_iType = -1;
		}
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {    	
    	String sDevice = android.os.Build.DEVICE;
    	String sDeviceModel = android.os.Build.MODEL;
    	
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1);
        
        // A surface created again after at least one real frame was drawn makes onDrawFrame call
        // nativeRestoreTextures. On the VS920 device this happens only once onPause has set
        // hasPaused.
        if( m_bInitialSurfaceWasCreated && !surfaceNotDrawnYet )
        {
        	if( ( sDevice.compareTo("VS920" ) != 0 ) || hasPaused )
        	{	
        		m_bNeedRecreateTextures = true;
        		hasPaused = false;
        	}
        }
        
        // Enables the post-pause countdown in onDrawFrame, which blanks frames on this device
        // only.
        if( sDevice.compareTo("VS920" ) == 0 )
        {
	        vs920pause = true;
        }
        
        SupportedExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
        
        JellyCar3Activity JC3Activity = (JellyCar3Activity)m_pContext;
        JC3Activity.m_handler.sendEmptyMessage(JellyCar3Activity.EXECRESOURCEDOWNLOADER);
        
  	
        // The first frame after any surface creation only clears the screen.
        m_bForceClearScreen = true;
        
        m_bInitialSurfaceWasCreated = true; //if pause reset shader programs and re-load stuff back in...
        
        boolean bDeviceIsHero = false;
        if( sDevice.equals( "heroc" ) || sDevice.equals( "sapphire" ) || sDevice.equals( "hero" ) || sDevice.equals( "thunderc" ) )
        	bDeviceIsHero = true;
        
        boolean bModelIsHero = false;
        if( sDeviceModel.equals( "Hero" ) || sDeviceModel.equals( "HERO200" ) || sDeviceModel.equals( "Hero CDMA") || sDeviceModel.equals( "HTC Hero") || sDeviceModel.equals( "LS670") )
        	bModelIsHero = true;
        
        boolean bIsXoom = false;
        if( sDevice.equals( "wingray" ) || sDeviceModel.equals( "Xoom" ) )
        	bIsXoom = true;
        
        if( bIsXoom )
        	setIsXoom();
        
       	setRegion( JellyCar3Activity.currRegion );
        
        StringBuilder sb = new StringBuilder();
        sb.append( sDevice+ "\n" );
        sb.append( sDeviceModel+ "\n" );
        if( bModelIsHero )
        sb.append( "Model is hero !\n" );
        if( bDeviceIsHero )
        sb.append( "Device is hero !\n" );
        if( m_bFirstRun )
        	sb.append( "First run" );
        else
        	sb.append( "Resume run" );

        Log.d(TAG, sb.toString() );
        // Both the device name and the model must match before native is told the handset is slow.
        // Device hero with model HTC Hero qualifies; device hero with any other model does not.
        if( bDeviceIsHero && bModelIsHero )
        NotifyIsLowPerfomanceHandset();
        
        m_bFirstRun = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) 
    {
    	if( m_iScreenWidth == -1 && m_iScreenHeight == -1 )
    	{
    		m_iScreenWidth = w;
    		m_iScreenHeight = h;
    		SetScreenResolution(m_iScreenWidth, m_iScreenHeight);
    	}
    	
    	// A portrait size such as 480 by 800 sets this, and onDrawFrame then only clears until a
    	// landscape size arrives.
    	m_bWrongOrientation = w < h;
    }
    
    
    private boolean vs920pause = false;
    private int clearScreenCount = 0;
    private boolean hasPaused = false;
    public void onPause()
    {
       	hasPaused = true;
        
        System.gc(); 
        
        // On VS920 the next 75 frames are cleared instead of drawn; onDrawFrame lowers the count
        // by one per cleared frame.
        clearScreenCount = 75;
    }
    
    public void onResume()
    {    	
    	
    	Log.i("JellyCar3", "verb DemoRenderer onResume?!");
    	
    	   nativeOnResume();
    }
    
    public native void nativeResize(int x, int y);
    private static boolean surfaceNotDrawnYet = true;
    private boolean m_bNeedRecreateTextures = false;
    private boolean m_bForceClearScreen = false;
    @Override
    public void onDrawFrame(GL10 gl) 
    {
    	// Any of these cases clears and skips the game for this frame. The count drops on every
    	// cleared frame, whatever the reason, so it can fall below zero; only a positive count
    	// keeps frames blank.
    	if( m_bForceClearScreen || 
    		m_bWrongOrientation ||
    		!DataLoaded ||
    		( vs920pause && clearScreenCount > 0 ) )
    	{
    		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    		
    		m_bForceClearScreen = false;
    		
    		clearScreenCount--;
    		return;
    	}
    	
    	surfaceNotDrawnYet = false;

    	// Runs on the first real frame, and again after nativeUpdate has returned false.
    	if( m_bGameWasInitialized == false )
    	{
    		//Query device to detect setting format.
    		String sString = GLES20.glGetString(GLES20.GL_EXTENSIONS);

    		// Checks go in a fixed order and the first match wins, so a driver that lists both ATC
    		// and ETC1 gets type 4.
    		if( -1 != sString.indexOf("GL_AMD_compressed_ATC_texture"))
    		{
    			Log.i("JellyCar3", "Texture compression set to ATC!");
    			SetTextureCompressionType(4);//atc
    		}
    		else if( -1 != sString.indexOf("GL_ATI_texture_compression_atitc"))
    		{
    			Log.i("JellyCar3", "Texture compression set to atitc!");
    			SetTextureCompressionType(4);//atc
    		}
    		else if( -1 != sString.indexOf("GL_EXT_texture_compression_dxt1") )
    		{
    			Log.i("JellyCar3", "Texture compression set to dxt5!");
     			SetTextureCompressionType(3); //dxt5
    		}
    		else if( -1 != sString.indexOf("GL_IMG_texture_compression_pvrtc") )
    		{
    			Log.i("JellyCar3", "Texture compression set to pvrtc!");
    			SetTextureCompressionType(2);//pvrtc
    		}
    		else if( -1 != sString.indexOf("GL_OES_compressed_ETC1_RGB8_texture") )
    		{
    			Log.i("JellyCar3", "Texture compression set to etc1!");
    			SetTextureCompressionType(1); //etc
    		}
    		else
    		{
    			Log.i("JellyCar3", "No texture compresion :/");
    			SetTextureCompressionType(0); //no compression
    		}
    		
    		Log.i("JellyCar3", "nativeIniting");

    		nativeInit();
    		m_bGameWasInitialized = true;
    		
    		Log.i("JellyCar3", "backPressOkay = true" );

    		((JellyCar3Activity)m_pContext).backPressOkay = true;
    	}

    	// Back press stays blocked during the restore; doneReInit turns it back on.
    	if( m_bNeedRecreateTextures )
    	{
    		
    		Log.i("JellyCar3", "backPressOkay = false" );
    		((JellyCar3Activity)m_pContext).backPressOkay = false;
    		
    		m_DemoRenderer.nativeRestoreTextures();
    		m_bNeedRecreateTextures = false;
    	}
    	
    		// Dividing by standard gravity and negating turns readings into g units with the sign
    		// flipped: 9.80665 becomes -1.0.
    		float fNewX = -JellyCar3Activity.rotateX / 9.80665f;
    		float fNewY = -JellyCar3Activity.rotateY / 9.80665f;
    		float fNewZ = -JellyCar3Activity.rotateZ / 9.80665f;
    		
    		// New values go to native only when an axis changes.
    		if( fNewX != fX || fNewY != fY || fNewZ != fZ )
    		{
    			fX = fNewX;
    			fY = fNewY;
    			fZ = fNewZ;
    			
    			nativeAcclelerometerChanged( fNewX, fNewY, fNewZ );
    		}
    		
    		if( JellyCar3Activity.m_bBackPosted )
    		{
    			BackKeyPressed();
    			JellyCar3Activity.m_bBackPosted = false;
    		}
    		
    		// Each filled slot is clamped to the first recorded screen size, its type 0, 1 or 2 is
    		// sent as native event 2, 3 or 4, and then the slot is emptied. For example, a slot at
    		// x -5 on a screen 800 wide is sent with x 0.
    		for( int iter = 0; iter < 10; iter++ )
    		{
    			// clamp touch coordinates to the screen
        		if( myInput[iter].m_iY < 0 )
        		{
        			myInput[iter].m_iY = 0;
        		}
        		else if( myInput[iter].m_iY > m_iScreenHeight )
        		{
        			myInput[iter].m_iY = m_iScreenHeight;
        		}
        		if( myInput[iter].m_iX < 0 )
        		{
        			myInput[iter].m_iX = 0;
        		}
        		else if( myInput[iter].m_iX > m_iScreenWidth )
        		{
        			myInput[iter].m_iX = m_iScreenWidth;
        		}
    			
        		if( myInput[iter].m_iType == 0 )
        		{
        			snativeMouseEvent( 2, myInput[iter].m_iX, myInput[iter].m_iY, myInput[iter].m_iID );
        		}
        		else if( 1 == myInput[iter] .m_iType )
        		{
        			snativeMouseEvent( 3, myInput[iter].m_iX, myInput[iter].m_iY, myInput[iter].m_iID );
        		}
        		else if( 2 == myInput[iter].m_iType )
        		{
        			snativeMouseEvent( 4, myInput[iter].m_iX, myInput[iter].m_iY, myInput[iter].m_iID );
        		}
        		myInput[iter].m_iType = -1;
    		}
    		currentInput = 0;
    		
    		
    		// A false result ends the game: back press is blocked, the init flag is reset and the
    		// activity finishes.
    		if( nativeUpdate() == false )
    		{
    			Log.i("JellyCar3", "backPressOkay = false" );
    			((JellyCar3Activity)m_pContext).backPressOkay = false;
    			
    			m_bGameWasInitialized = false;
    			((JellyCar3Activity)m_pContext).finish();
    		}
    		touchOkay = true;
    }
    
    public void doneReInit()
    {
    	Log.i("JellyCar3", "backPressOkay = true 2" );
		((JellyCar3Activity)m_pContext).backPressOkay = true;
    }
    
    public void followUsFacebook()
    {
    	JellyCar3Activity JC3Activity = (JellyCar3Activity)m_pContext;
    	
        JC3Activity.m_handler.sendEmptyMessage( JellyCar3Activity.FACEBOOKFOLLOW );
    }

	public void OutOfMemory()
	{

		JellyCar3Activity JC3Activity = (JellyCar3Activity)m_pContext;
		
		JC3Activity.m_handler.sendEmptyMessage( JellyCar3Activity.OOM );
	}
    
    public boolean checkForOOM()
    {
    	// Measures free storage space, not memory, where the data was stored; under 300,000 bytes
    	// it posts OOM and returns true. With external storage unmounted the free count stays 0,
    	// so that branch always reports OOM.
    	if (((JellyCar3Activity)m_pContext).dataStoredInternal())
    	{
    		File data = Environment.getDataDirectory();
            StatFs inStat = new StatFs(data.getPath());
            long inBytesAvailable = (long) inStat.getFreeBlocks() * inStat.getBlockSize();

            if(inBytesAvailable < 300 * 1000)
            {
            	Log.e("JellyCar3", "OOM Internal");
            	((JellyCar3Activity)m_pContext).m_handler.sendEmptyMessage( JellyCar3Activity.OOM );
            	return true;
            }
    	}
    	else
    	{
    		long exBytesAvailable = 0;
    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    		{
    			File ex = new File ("/sdcard");
    			StatFs exStat = new StatFs(ex.getPath());
    			exBytesAvailable = (long) exStat.getFreeBlocks() * exStat.getBlockSize();
    		}
    		
    		if(exBytesAvailable < 300 * 1000)
    		{
    			Log.e("JellyCar3", "OOM External");
    			((JellyCar3Activity)m_pContext).m_handler.sendEmptyMessage( JellyCar3Activity.OOM );
    			return true;
    		}
    	}

    	return false;
    }

    public void chaoticMoonAnalyticsHandler(boolean isTegra)
    {
    	
    	Message msg = new Message();
    	// The flag travels as 1 or 0 in arg1 of the CMA message.
    	if (isTegra)
    	{
    		msg.arg1 = 1;
    	}
    	else
    	{
    		msg.arg1 =0;
    	}
    	Log.i("JellyCar3", "isTegra = " + String.valueOf(isTegra) + " msg.arg1 = " + String.valueOf(msg.arg1));
    	msg.what = JellyCar3Activity.CMA;
	    ((JellyCar3Activity)m_pContext).m_handler.sendMessage(msg);
    }
    
    
	/**
	 * One buffered touch: pointer id, event type (-1 when empty) and screen position.
	 */
	class __input
	{
		public int m_iID;
		public int m_iType;
		public int m_iX;
		public int m_iY;
	}
	public __input[] myInput = new __input[10];
	public int currentInput = 0;
	
    /**
     * Needs a renderer to have been constructed, since it goes through m_DemoRenderer.
     */
    public static void snativeMouseEvent(int iType, int iX, int iY, int iID)
    {
    	m_DemoRenderer.nativeMouseEvent( iType, iX, iY, iID);
    }
    
    public static void snativePauseEvent(boolean bPause )
    {
    	m_DemoRenderer.nativePauseEvent( bPause );
    }
    
    public void sendAnalytic( String _string )
    {
    	// Posts only when the activity has an _analytics object; the text travels under the key
    	// Message.
    	if( ((JellyCar3Activity)m_pContext)._analytics != null )
    	{
	    	Message msg = Message.obtain();
			Bundle data = new Bundle();
			data.putString("Message", _string);
			msg.setData(data);
			
			msg.what = JellyCar3Activity.SENDMESSAGE;
		    ((JellyCar3Activity)m_pContext).m_handler.sendMessage(msg);
    	}
    }
    
    public void displayCredits()
    {
    	Message msg = Message.obtain();
		
		msg.what = JellyCar3Activity.SHOWCREDITS;
	    ((JellyCar3Activity)m_pContext).m_handler.sendMessage(msg);
    }
    
	public native void nativeMouseEvent( int iType, int iX, int iY, int iID );
	public native void nativePauseEvent(boolean bPause );
	
	public native boolean nativeUpdate();
	public native void nativeInit();
	public native void nativeReInit();
	public native void nativeOnResume();
	public native void nativeRestoreTextures();
	public native void NotifyIsLowPerfomanceHandset();
	public native void BackKeyPressed();
	public native void setIsXoom();
	public native void SetTextureCompressionType(int iType);
	public native void nativeAcclelerometerChanged( float fx, float fy, float fz );
	public native void setRegion( int region );
	public native void setIsOptimus();
	
	private Context m_pContext;
}
