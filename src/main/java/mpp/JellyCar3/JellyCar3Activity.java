/*
 * Runs a native game library inside an Android activity: it loads the library, builds the GL view
 * and its overlay views, and carries work between native code and the UI. Native or background
 * code posts numbered messages to m_handler, which runs on the UI thread and shows progress, error
 * and credits screens, starts the downloader and zip extraction, or logs analytics. Static helpers
 * reach the live activity through m_SelfInstance, so they need onCreate to have run first.
 * onCreate picks a region code from the locale, a screen density from the display size and an
 * accelerometer axis mapping from the display rotation. onSensorChanged then publishes remapped
 * tilt in static fields, while an orientation listener flips signs when the device turns to the
 * other landscape side, and the lifecycle methods pause and resume the GL view, sound, sensor and
 * call listener in matching pairs.
 */
package mpp.JellyCar3;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nvidia.devtech.NvEventQueueActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Extends the base event-queue activity and listens to the accelerometer itself, so
 * registerListener(this, ...) in onResume and unregisterListener(this) in onPause deliver readings
 * to onSensorChanged below.
 */
public class JellyCar3Activity extends NvEventQueueActivity implements SensorEventListener
{
    /**
     * Runs once when the class is initialised, before any instance exists, so every native method
     * declared below can be bound; if the library cannot be found, class initialisation fails with
     * UnsatisfiedLinkError.
     */
    static
    {    
    	Log.v("JellyCar3", "verb loadLibrary");
        // Load the native game library
        System.loadLibrary("jellycar3");
    }
	private static final String TAG = "JellyCar3Activity";
	
	/**
	 * Message "what" codes for m_handler; each value from 0 to 13 is used exactly once, so each
	 * code selects exactly one case in handleMessage.
	 */
	public static final int SENDMESSAGE	                  =  4;
    public static final int EXTRACTZIP                    =  5;            
    public static final int LOCKTEXTURES                  =  8;
    public static final int CREATEDIALOG                  =  6;
    public static final int UPDATEDIALOG				  =  7;
    public static final int EXECRESOURCEDOWNLOADER        =  0;
    public static final int DISPLAYNONLICENSEDDIALOG      =  1;
    public static final int SHOWCREDITS					  =  3;
    public static final int HIDECREDITS					  =  2;
    public static final int DISPLAYNORECORDDIALOG		  =  9;
    public static final int STORAGEFULL                   = 10;
    public static final int FACEBOOKFOLLOW                = 11;
    public static final int OOM							  = 12;
    public static final int CMA                           = 13;
    
    // Region codes, chosen from the default Locale in onCreate.
    public static final int ENGLISH_NTSC = 0;
    /**
     * Of these codes, onCreate only ever assigns ENGLISH_NTSC, FRENCH_NTSC, GERMAN, ITALIAN,
     * JAPANESE and SPANISH_NTSC; the dialog code below treats any other value as English.
     */
    public static final int ENGLISH_PAL = 1;
    public static final int FRENCH_NTSC = 2;
    public static final int FRENCH_PAL = 3;
    public static final int ITALIAN = 4;
    public static final int GERMAN = 5;
    public static final int SPANISH_NTSC = 6;
    public static final int SPANISH_PAL = 7;
    public static final int AMERICAN = 8;
    public static final int JAPANESE = 9;
    
    private static boolean SUPPORT_BILLING = false;
    /**
     * Static, so it is shared by every instance in the process; onCreate overwrites it on each
     * launch and the handler dialogs and InitializePrimary read it to choose translated strings.
     */
    public static int currRegion = 0;
    /**
     * Store link and store name that SendInvitationToFriend puts into the %2 and %1 slots of the
     * invitation body; they keep these defaults unless onCreate sees a recognised launchType
     * extra.
     */
    static String modifiedEmailLink = "http://www.google.com";
    static String modifiedEmailStore = "Google Play";
    
    /**
     * Stays null when neither a mobile nor a Wi-Fi network was connected during onCreate, which is
     * why onPause, onResume and onDestroy check it for null before use.
     */
    public Analytics _analytics = null;
    
    /**
     * True while the credits layout replaces the GL view; onKeyDown uses it to make Back close the
     * credits, and onResume uses it to decide whether to resume sound.
     */
    private boolean creditsDisplayed = false;
    
    /**
     * Set only when onCreate finds that oldLocale holds a locale whose language differs from the
     * current default one.
     */
    boolean onConfigChangeHappened = false;
    Locale oldLocale = null;
    private AMPSDownloader _ampsdownloader;

    /**
     * Stays -1 when the platform's ActivityInfo has no SCREEN_ORIENTATION_REVERSE_LANDSCAPE field;
     * in that case onCreate installs no orientation listener at all.
     */
    private int ReverseLandscapeFieldValue = -1;
    // Orientation angle ranges (degrees) that flip between landscape and reverse landscape
    private int gtRevLandscapeFlip = 165;
    private int ltRevLandscapeFlip = 195;
    private int gtLandscapeFlip = 345;
    private int ltLandscapeFlip = 15;
    /**
     * These starting values match the ROTATION_0 case of setSensorVals, which overwrites them in
     * onCreate before the orientation listener is created.
     */
    private boolean revLandscapeStraddles = false;
    private boolean landscapeStraddles = true;
    /**
     * Starts at 0, the value of ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so a first reading
     * inside the landscape range does not flip the sensor signs; only turning to the reverse side
     * does.
     */
    private int currOrientation = 0;
    
    // Accelerometer axis mapping and per-axis sign, set from the display rotation
    public int[] senseEventValues = new int[]{0, 1, 2};
    /**
     * Starts at +1 on every axis; setSensorVals writes only some entries depending on rotation,
     * and each landscape side change in the orientation listener negates entries 0 and 1 together.
     */
    public int[] negateSenseValues = new int[]{1, 1, 1};
    
    
    /**
     * When false, a Back press outside the credits does nothing, and onResume does not raise
     * m_bBackPosted.
     */
    public boolean backPressOkay = false;

    /**
     * Static, so the latest remapped accelerometer reading can be read without a reference to the
     * activity; onSensorChanged overwrites all three on every event.
     */
    public static float rotateX = 0.0f;
    public static float rotateY = 0.0f;
    public static float rotateZ = 0.0f;


	/**
	 * Raised by onKeyDown on a first Back press, and by onResume when backPressOkay is set and
	 * checkInGame reports true; this class never clears it.
	 */
	public static boolean m_bBackPosted = false;
    /**
     * Built with the no-argument Handler constructor while the activity is being created, so it is
     * bound to the main thread's looper and every case below runs on the UI thread, whichever
     * thread posted the message.
     */
    public Handler m_handler = new Handler()
    {
         public void handleMessage(Message msg)
         {
        	 // getData creates an empty Bundle when the sender attached none, so getString calls
        	 // below return null for missing keys rather than throwing.
        	 Bundle data = msg.getData();
        	 
             switch (msg.what)
             {
        	 	// Creates the resource downloader; EXTRACTZIP reads this instance's savedInternal,
        	 	// so this message has to be handled before any EXTRACTZIP.
        	 	case EXECRESOURCEDOWNLOADER:
        	 		_ampsdownloader = new AMPSDownloader(JellyCar3Activity.this);
        	 		break;
        	 	case DISPLAYNONLICENSEDDIALOG:
        	 		showDialog(DISPLAYNONLICENSEDDIALOG);
        	 		break;
        	 	// Logs the "Message" string from the bundle through the analytics wrapper created
        	 	// in onCreate.
        	 	case SENDMESSAGE:
        	 		_analytics.logAnalytic(data.getString("Message"));
        	 		break;
        	 	case HIDECREDITS:
        	 		hideCredits();
        	 		break;
        	 	case SHOWCREDITS:
        	 		showCredits();
        	 		break;
        	 	// Extracts into the same AMPSDownloader.dataPath it reads from, passing the
        	 	// downloader's savedInternal value along.
        	 	case EXTRACTZIP:
        	 		new ZipInstaller( JellyCar3Activity.this, AMPSDownloader.dataPath, AMPSDownloader.dataPath, _ampsdownloader.savedInternal).execute();
        	 		break;
        	 	// Updates the shared progress dialog, creating it if needed; the text is the "msg"
        	 	// string followed by arg1 and a percent sign, so msg "Complete: " with arg1 42
        	 	// shows "Complete: 42%".
        	 	case UPDATEDIALOG:
        	 		if( m_ProgressDialog != null )
	        		{
	        	       	m_ProgressDialog.setMessage(data.getString("msg") +msg.arg1+ "%");	        			
	        		}
	        		else
	        		{
	        		    // The new dialog cannot be dismissed by the user; it only goes away when a
	        		    // CREATEDIALOG message finds it and dismisses it.
	        		    m_ProgressDialog = new ProgressDialog( JellyCar3Activity.this );
	        	       	m_ProgressDialog.setTitle(data.getString("title" ));
	        	       	m_ProgressDialog.setCancelable( false );
	        	       	m_ProgressDialog.setIndeterminate( true );
	        	       	m_ProgressDialog.setMessage(data.getString("msg") +msg.arg1+ "%");
	        	       	m_ProgressDialog.show();	        			
	        		}        	 		
        	 		break;
        	 	// Works in two passes: if a progress dialog is already showing, it is dismissed
        	 	// and a fresh CREATEDIALOG is posted; handling that message then finds no dialog
        	 	// and builds a new one reading "Complete: 0%".
        	 	case CREATEDIALOG:
        	 		if( m_ProgressDialog != null )
	        		{
	        	       	m_ProgressDialog.dismiss();
	        	       	m_ProgressDialog = null;
	        	       	
	        	       	// The re-posted message carries the title "Initialize...", so after a
	        	       	// reset the new dialog always shows that title rather than the title of
	        	       	// the original message.
	        	       	Message newMsg = Message.obtain();
	        	       	newMsg.what = CREATEDIALOG;
	        	       	
	        	       	Bundle newData = new Bundle();
	        	       	newData.putString( "title", "Initialize..." );
	        	       	newMsg.setData( newData );
	        	       	this.sendMessage( newMsg );
	        		}
	        		else
	        		{
	        		    m_ProgressDialog = new ProgressDialog( JellyCar3Activity.this );
	        	       	m_ProgressDialog.setTitle(data.getString("title" ));
	        	       	m_ProgressDialog.setCancelable( false );
	        	       	m_ProgressDialog.setIndeterminate( true );
	        	       	m_ProgressDialog.setMessage("Complete: 0%");
	        	       	m_ProgressDialog.show();	        			
	        		}         
					break;                 
                // Calls into native code on the UI thread; unlockTextureFormat, declared beside
                // it, has no message code here.
                case LOCKTEXTURES:
                	lockTextureFormat();
                    break;
                // Strings default to English and are replaced only for FRENCH_NTSC, GERMAN,
                // ITALIAN, JAPANESE and SPANISH_NTSC, so a region such as FRENCH_PAL shows the
                // English text.
                case DISPLAYNORECORDDIALOG:
                	String titleText = getString(R.string.MICFAILEDTITLE_EN);
            	    String msgText = getString(R.string.MICFAILEDMSG_EN);
            	    String buttonText = getString(R.string.MICFAILEDBUTTON_EN);
                	if( JellyCar3Activity.currRegion == JellyCar3Activity.FRENCH_NTSC) {
                		titleText = getString(R.string.MICFAILEDTITLE_FR);
                		msgText = getString(R.string.MICFAILEDMSG_FR);
                		buttonText = getString(R.string.MICFAILEDBUTTON_FR);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.GERMAN ) {
                		titleText = getString(R.string.MICFAILEDTITLE_GM);
                		msgText = getString(R.string.MICFAILEDMSG_GM);
                		buttonText = getString(R.string.MICFAILEDBUTTON_GM);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.ITALIAN) {
                		titleText = getString(R.string.MICFAILEDTITLE_IT);
                		msgText = getString(R.string.MICFAILEDMSG_IT);
                		buttonText = getString(R.string.MICFAILEDBUTTON_IT);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.JAPANESE) {
                		titleText = getString(R.string.MICFAILEDTITLE_JP);
                		msgText = getString(R.string.MICFAILEDMSG_JP);
                		buttonText = getString(R.string.MICFAILEDBUTTON_JP);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.SPANISH_NTSC ) {
                		titleText = getString(R.string.MICFAILEDTITLE_SP);
                		msgText = getString(R.string.MICFAILEDMSG_SP);
                		buttonText = getString(R.string.MICFAILEDBUTTON_SP);
                	}
            	    // The dialog can be cancelled with Back, and its single button only dismisses
            	    // it, so the game continues afterwards.
            	    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(JellyCar3Activity.this);
            	    errorBuilder.setTitle(titleText);
            	    errorBuilder.setCancelable(true);
            	    errorBuilder.setMessage(msgText);
            	    errorBuilder.setPositiveButton(buttonText, 
            	    	new DialogInterface.OnClickListener() {
            	    		public void onClick(DialogInterface dialog, int id)	{
            	    			dialog.dismiss();
            	    		}
            	    	});
            	    errorBuilder.create().show();
            	    break;
                // Uses the same region fallback as the previous dialog, but its button also ends
                // the activity.
                case STORAGEFULL:
                	String SF_titleText = getString(R.string.SF_TITLE_EN);
            	    String SF_msgText = getString(R.string.SF_MSG_EN);
            	    String SF_buttonText = getString(R.string.SF_BUTTON_EN);
                	if( JellyCar3Activity.currRegion == JellyCar3Activity.FRENCH_NTSC) {
                		SF_titleText = getString(R.string.SF_TITLE_FR);
                		SF_msgText = getString(R.string.SF_MSG_FR);
                		SF_buttonText = getString(R.string.SF_BUTTON_FR);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.GERMAN ) {
                		SF_titleText = getString(R.string.SF_TITLE_GM);
                		SF_msgText = getString(R.string.SF_MSG_GM);
                		SF_buttonText = getString(R.string.SF_BUTTON_GM);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.ITALIAN) {
                		SF_titleText = getString(R.string.SF_TITLE_IT);
                		SF_msgText = getString(R.string.SF_MSG_IT);
                		SF_buttonText = getString(R.string.SF_BUTTON_IT);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.JAPANESE) {
                		SF_titleText = getString(R.string.SF_TITLE_JP);
                		SF_msgText = getString(R.string.SF_MSG_JP);
                		SF_buttonText = getString(R.string.SF_BUTTON_JP);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.SPANISH_NTSC ) {
                		SF_titleText = getString(R.string.SF_TITLE_SP);
                		SF_msgText = getString(R.string.SF_MSG_SP);
                		SF_buttonText = getString(R.string.SF_BUTTON_SP);
                	}
            	    AlertDialog.Builder storageFullBuilder = new AlertDialog.Builder(JellyCar3Activity.this);
            	    storageFullBuilder.setTitle(SF_titleText);
            	    storageFullBuilder.setCancelable(true);
            	    storageFullBuilder.setMessage(SF_msgText);
            	    storageFullBuilder.setPositiveButton(SF_buttonText, 
            	    	new DialogInterface.OnClickListener() {
            	    		// finish() runs after the dismiss, so pressing the button closes the
            	    		// activity, while cancelling with Back leaves it running.
            	    		public void onClick(DialogInterface dialog, int id)	{
            	    			dialog.dismiss();
            	    			finish();
            	    		}
            	    	});
            	    storageFullBuilder.create().show();
                	break;
                // Same region fallback again; unlike STORAGEFULL, the button here only dismisses
                // the dialog.
                case OOM:
                	String SF_car_titleText = getString(R.string.SF_CAR_TITLE_EN);
            	    String SF_car_msgText = getString(R.string.SF_CAR_MSG_EN);
            	    String SF_car_buttonText = getString(R.string.SF_CAR_BUTTON_EN);
                	if( JellyCar3Activity.currRegion == JellyCar3Activity.FRENCH_NTSC) {
                		SF_car_titleText = getString(R.string.SF_CAR_TITLE_FR);
                		SF_car_msgText = getString(R.string.SF_CAR_MSG_FR);
                		SF_car_buttonText = getString(R.string.SF_CAR_BUTTON_FR);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.GERMAN ) {
                		SF_car_titleText = getString(R.string.SF_CAR_TITLE_GM);
                		SF_car_msgText = getString(R.string.SF_CAR_MSG_GM);
                		SF_car_buttonText = getString(R.string.SF_CAR_BUTTON_GM);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.ITALIAN) {
                		SF_car_titleText = getString(R.string.SF_CAR_TITLE_IT);
                		SF_car_msgText = getString(R.string.SF_CAR_MSG_IT);
                		SF_car_buttonText = getString(R.string.SF_CAR_BUTTON_IT);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.JAPANESE) {
                		SF_car_titleText = getString(R.string.SF_CAR_TITLE_JP);
                		SF_car_msgText = getString(R.string.SF_CAR_MSG_JP);
                		SF_car_buttonText = getString(R.string.SF_CAR_BUTTON_JP);
                	}
                	else if( JellyCar3Activity.currRegion == JellyCar3Activity.SPANISH_NTSC ) {
                		SF_car_titleText = getString(R.string.SF_CAR_TITLE_SP);
                		SF_car_msgText = getString(R.string.SF_CAR_MSG_SP);
                		SF_car_buttonText = getString(R.string.SF_CAR_BUTTON_SP);
                	}
            	    AlertDialog.Builder storageFullCarBuilder = new AlertDialog.Builder(JellyCar3Activity.this);
            	    storageFullCarBuilder.setTitle(SF_car_titleText);
            	    storageFullCarBuilder.setCancelable(true);
            	    storageFullCarBuilder.setMessage(SF_car_msgText);
            	    storageFullCarBuilder.setPositiveButton(SF_car_buttonText,
            	        new DialogInterface.OnClickListener() {
            	    		public void onClick(DialogInterface dialog, int id) {
            	    			dialog.dismiss();
            	    		}
            	    	});
            	    storageFullCarBuilder.create().show();
                	break;
                // Opens the follow-us web page in whatever app handles ACTION_VIEW for that link.
                case FACEBOOKFOLLOW:
                	launchFacebookFollowUs();
                	break;
                // arg1 == 1 is passed as true and any other value as false to the one-time
                // tracking method at the end of the class.
                case CMA:
                	Log.i("JellyCar3", "isTegra msg.arg1 = " + String.valueOf(msg.arg1));
                	if (msg.arg1 == 1) {
                		chaoticMoonAnalytics(true);                	
                	} else {
                		chaoticMoonAnalytics(false);
                	}
                	break;
            }
         }
        
   };

   /**
    * Shared by the UPDATEDIALOG and CREATEDIALOG cases; null means no progress dialog is showing,
    * and both cases test this before deciding whether to create one.
    */
   public ProgressDialog m_ProgressDialog = null;
   public AlertDialog m_ConnectFailedDialog = null;
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
   	super.onConfigurationChanged(newConfig);
   }
	
	/**
	 * mkdirs also creates any missing parent folders; its boolean result, which is false when the
	 * folder already exists, is ignored.
	 */
	public static void EnsureFolderExist( String sPath )
	{
		File folder = new File(sPath);        
	    folder.mkdirs();   
	} 
	
	/**
	 * Static and reached through m_SelfInstance, so it may only be called after onCreate has
	 * assigned that field.
	 */
	public static void SendInvitationToFriend( String sSubject, String sBody, String sName )
	{	
	  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	  emailIntent.setType("text/plain");
	  emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject );
	  // Placeholders are filled from the launchType-dependent fields: with the defaults, "Get it
	  // on %1" becomes "Get it on Google Play", and %2 is replaced by the store link.
	  emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody.replace("%1",modifiedEmailStore).replace("%2", modifiedEmailLink));
	  
	  // When no installed app accepts ACTION_SEND, the exception is caught and a short toast is
	  // shown instead of crashing.
	  try
	  {
		  m_SelfInstance.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	  }
	  catch (ActivityNotFoundException ex)
	  {
	     Toast.makeText(m_SelfInstance, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	  }
	  
	}
    
	/**
	 * Holds the wrapper LinearLayout around the name-entry layout; it stays hidden until
	 * RequestTextInput makes it visible.
	 */
	public View m_vInputNameView;
	
	/**
	 * Sets up the views in layers: the main layout with the GL view, then the name-entry overlay
	 * added above it and hidden straight away.
	 */
	public void InitializePrimary()
	{
		int GLES20_VERSION = 0x00020000;
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		if (info.reqGlEsVersion >= GLES20_VERSION)
		{
		}
		// Must come before findViewById, which can only find views after the layout has been set.
		setContentView(R.layout.main);


		mGLView = (GLSurfaceView) findViewById(R.id.GLSurfaceView);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout myRoot = new LinearLayout( this );
		// With a non-null root and no attach flag, LayoutInflater attaches the inflated layout to
		// myRoot and returns myRoot, so the field holds the wrapper and lookups search its
		// children.
		m_vInputNameView = inflater.inflate(R.layout.nameinput480x320, myRoot);
		EditText nameInputEditText = (EditText)m_vInputNameView.findViewById(R.id.nameInputEditText);
		Button confirmBut = (Button)m_vInputNameView.findViewById(R.id.confirmNameInput);
		Button cancelBut = (Button)m_vInputNameView.findViewById(R.id.cancelNameInput);
		// Only these six region codes get explicit texts; any other code leaves whatever text the
		// layout file defines.
		if( JellyCar3Activity.currRegion == JellyCar3Activity.ENGLISH_NTSC ) {
			nameInputEditText.setText(R.string.BUTTON_EDITTEXT_EN);
			confirmBut.setText(R.string.BUTTON_OK_EN);
			cancelBut.setText(R.string.BUTTON_CANCEL_EN);
		}
		else if( JellyCar3Activity.currRegion == JellyCar3Activity.FRENCH_NTSC ) {
			nameInputEditText.setText(R.string.BUTTON_EDITTEXT_FR);
			confirmBut.setText(R.string.BUTTON_OK_FR);
			cancelBut.setText(R.string.BUTTON_CANCEL_FR);
		}
		else if( JellyCar3Activity.currRegion == JellyCar3Activity.GERMAN ) {
			nameInputEditText.setText(R.string.BUTTON_EDITTEXT_GM);
			confirmBut.setText(R.string.BUTTON_OK_GM);
			cancelBut.setText(R.string.BUTTON_CANCEL_GM);	
		}
		else if( JellyCar3Activity.currRegion == JellyCar3Activity.ITALIAN ) {
			nameInputEditText.setText(R.string.BUTTON_EDITTEXT_IT);
			confirmBut.setText(R.string.BUTTON_OK_IT);
			cancelBut.setText(R.string.BUTTON_CANCEL_IT);
		}
		else if( JellyCar3Activity.currRegion == JellyCar3Activity.JAPANESE ) {
			nameInputEditText.setText(R.string.BUTTON_EDITTEXT_JP);
			confirmBut.setText(R.string.BUTTON_OK_JP);
			cancelBut.setText(R.string.BUTTON_CANCEL_JP);	
		}
		else if( JellyCar3Activity.currRegion == JellyCar3Activity.SPANISH_NTSC ) {
			nameInputEditText.setText(R.string.BUTTON_EDITTEXT_SP);
			confirmBut.setText(R.string.BUTTON_OK_SP);
			cancelBut.setText(R.string.BUTTON_CANCEL_SP);	
		}
		
		
		// Full width and only as tall as its content, so the overlay covers a strip of the screen
		// rather than the whole GL view.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// addContentView stacks the overlay above the views from setContentView instead of
		// replacing them.
		addContentView(m_vInputNameView, layoutParams);
		
		m_vInputNameView.setVisibility(View.GONE);
		
	}
	
	/**
	 * Swaps the GL view for the credits layout and re-enables every credits button, then rescales
	 * the layout and reattaches the touch listeners in adjustCreditsLayout.
	 */
	public void showCredits() {
	    creditsDisplayed = true;
	    mGLView.setVisibility(View.GONE);
	    findViewById(R.id.creditslayout).setVisibility(View.VISIBLE);
	    Button backButton = (Button) findViewById(R.id.back);
	    // Clickability also gates the press highlight in the touch listeners, so the buttons have
	    // to be made clickable again here after the second credits overlay disabled them.
	    backButton.setClickable(true);
	    Button tosButton = (Button) findViewById(R.id.termsofuse);
	    tosButton.setClickable(true);
	    Button ppButton = (Button) findViewById(R.id.privacypolicy);
	    ppButton.setClickable(true);
	    Button dgButton = (Button) findViewById(R.id.disneygo);
	    dgButton.setClickable(true);
        Button chButton = (Button) findViewById(R.id.custhelp);
        chButton.setClickable(true);
        Button tegraButton = (Button) findViewById(R.id.tegracredits);
        tegraButton.setClickable(true);
        
	    adjustCreditsLayout();
	}
	
	/**
	 * Only swaps the visibility back; button clickability is left as it was, and showCredits
	 * restores it next time.
	 */
	public void hideCredits() {
	    creditsDisplayed = false;
	    mGLView.setVisibility(View.VISIBLE);
	    findViewById(R.id.creditslayout).setVisibility(View.GONE);
	}
	
	public void adjustCreditsLayout() {
	    // Scale the credits controls from the 800x480 reference layout to the actual screen.
	    float widthAdjustor = (float) getResources().getDisplayMetrics().widthPixels / 800;
	    float heightAdjustor = (float) getResources().getDisplayMetrics().heightPixels / 480;
	    
	    Button tegraButton = (Button) findViewById(R.id.tegracredits);
	    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tegraButton.getLayoutParams();
	    // For example, a 1280x800 screen gives widthAdjustor 1.6 and heightAdjustor about 1.667,
	    // so this margin becomes (int)62.4 = 62 by (int)616.7 = 616 pixels.
	    mlp.setMargins((int)(39*widthAdjustor), (int)(370*heightAdjustor), 0, 0);
	    mlp.width = (int)(305*widthAdjustor);
	    mlp.height = (int)(55*heightAdjustor);
	    
	    ImageView tegracredits = (ImageView) findViewById(R.id.tegraCreditsImage);
	    mlp = (ViewGroup.MarginLayoutParams) tegracredits.getLayoutParams();
        mlp.width = (int)(533*widthAdjustor);
        mlp.height = (int)(314*heightAdjustor);
	    
        Button tegraBackPressed = (Button) findViewById(R.id.tegraBackPressed);
        mlp = (ViewGroup.MarginLayoutParams) tegraBackPressed.getLayoutParams();
        mlp.setMargins((int)(158.5*widthAdjustor), (int)(105*heightAdjustor), 0, 0);
        mlp.width = (int)(42*widthAdjustor);
        mlp.height = (int)(32*heightAdjustor);
        
        ImageView tegraBackImage = (ImageView) findViewById(R.id.tegraBackImage);
        mlp = (ViewGroup.MarginLayoutParams) tegraBackImage.getLayoutParams();
        mlp.setMargins((int)(158.5*widthAdjustor), (int)(105*heightAdjustor), 0, 0);
        mlp.width = (int)(42*widthAdjustor);
        mlp.height = (int)(32*heightAdjustor);
        
        // On an exact 800x480 screen both factors are 1, so the method stops here; the remaining
        // buttons keep their layout sizes and get no touch listeners attached.
        if (widthAdjustor == 1 && heightAdjustor == 1) {
            Log.v("JellyCar3", "verb adjustCreditsLayout width = 1 & height = 1");
            return;
        }
	    
	    Button backButton = (Button) findViewById(R.id.back);
	    mlp = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
	    mlp.setMargins((int)(116*widthAdjustor), (int)(19*heightAdjustor), 0, 0);
	    mlp.width = (int)(52*widthAdjustor);
	    mlp.height = (int)(42*heightAdjustor);
	    
	    // Shows a pressed image on touch down and clears it on up or cancel; returning false lets
	    // the event carry on to the button's normal click handling. The four buttons below repeat
	    // this pattern, each with its own drawable.
	    backButton.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            final int action = event.getAction();
	            // When the second credits overlay has made the button non-clickable, the touch is
	            // ignored here, so no highlight appears behind the overlay.
	            if (backButton.isClickable()) {
	                if (action == MotionEvent.ACTION_DOWN)
	                {
	                    ((Button)v).setBackgroundResource( R.drawable.circleshape );
	                }
	                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
	                {
	                	((Button)v).setBackgroundResource( 0 );
	                }
	            }
	            return false;
	        }
	    });
	    
	    Button termsofuseButton = (Button) findViewById(R.id.termsofuse);
	    mlp = (ViewGroup.MarginLayoutParams) termsofuseButton.getLayoutParams();
	    mlp.setMargins((int)(38*widthAdjustor), (int)(331*heightAdjustor), 0, 0);
	    mlp.width = (int)(145*widthAdjustor);
	    mlp.height = (int)(30*heightAdjustor);
	    termsofuseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (termsofuseButton.isClickable()) {
	                if (action == MotionEvent.ACTION_DOWN)
	                {
	                    ((Button)v).setBackgroundResource( R.drawable.termsofusebutton );
	                }
	                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
	                {
	                	((Button)v).setBackgroundResource( 0 );
	                }
                }
                return false;
            }
        });
	    
	    Button privacypolicyButton = (Button) findViewById(R.id.privacypolicy);
	    mlp = (ViewGroup.MarginLayoutParams) privacypolicyButton.getLayoutParams();
	    mlp.setMargins((int)(200*widthAdjustor), (int)(333*heightAdjustor), 0, 0);
	    mlp.width = (int)(142*widthAdjustor);
	    mlp.height = (int)(28*heightAdjustor);
	    privacypolicyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (privacypolicyButton.isClickable()) {
	                if (action == MotionEvent.ACTION_DOWN)
	                {
	                    ((Button)v).setBackgroundResource( R.drawable.privacypolicybutton );
	                }
	                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
	                {
	                	((Button)v).setBackgroundResource( 0 );
	                }
                }
                return false;
            }
        });
	    
	    Button disneygoButton = (Button) findViewById(R.id.disneygo);
	    mlp = (ViewGroup.MarginLayoutParams) disneygoButton.getLayoutParams();
	    mlp.setMargins((int)(488*widthAdjustor), (int)(327*heightAdjustor), 0, 0);
	    mlp.width = (int)(237*widthAdjustor);
	    mlp.height = (int)(20*heightAdjustor);
	    disneygoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (disneygoButton.isClickable()) {
	                if (action == MotionEvent.ACTION_DOWN)
	                {
	                    ((Button)v).setBackgroundResource( R.drawable.disneygo );
	                }
	                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
	                {
	                	((Button)v).setBackgroundResource( 0 );
	                }
                }
                return false;
            }
        });
	    
	    Button custhelpButton = (Button) findViewById(R.id.custhelp);
	    mlp = (ViewGroup.MarginLayoutParams) custhelpButton.getLayoutParams();
	    mlp.setMargins((int)(390*widthAdjustor), (int)(361*heightAdjustor), 0, 0);
	    mlp.width = (int)(334*widthAdjustor);
	    mlp.height = (int)(23*heightAdjustor);
	    custhelpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (custhelpButton.isClickable()) {
	                if (action == MotionEvent.ACTION_DOWN)
	                {
	                    ((Button)v).setBackgroundResource( R.drawable.custhelp );
	                }
	                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
	                {
	                	((Button)v).setBackgroundResource( 0 );
	                }
                }
                return false;
            }
        });
        
	}
	
	/**
	 * Can be called from any thread; the work is posted to the UI thread, where it shows the name
	 * overlay and asks the input method to show the soft keyboard for the text field.
	 */
	public static void RequestTextInput()
	{
		m_SelfInstance.runOnUiThread(new Runnable() {
			  public void run() { 
					m_SelfInstance.m_vInputNameView.setVisibility(View.VISIBLE);
		  			EditText editText = (EditText) m_SelfInstance.findViewById(R.id.nameInputEditText);
		  			InputMethodManager imm = (InputMethodManager) m_SelfInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
		  			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			  }
		});
		
	}
	
	/**
	 * The text is read before the overlay is hidden, then passed to native code, and the keyboard
	 * is dismissed last using the field's window token.
	 */
	public void inputNameConfirmPush( View v )
	{
		m_SelfInstance.runOnUiThread(new Runnable() {
			  public void run() { 			
					EditText editText = (EditText) m_vInputNameView.findViewById(R.id.nameInputEditText);
					String inputText = editText.getText().toString();
					m_vInputNameView.setVisibility(View.GONE);
					SetTextInputResult( inputText );		
					InputMethodManager mgr = (InputMethodManager) m_SelfInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);	
			  }
		});
	}
	
	/**
	 * Hides the overlay and keyboard first, then tells native code that no name was entered; the
	 * typed text is discarded.
	 */
	public void inputNameCancelPush( View v )
	{
		m_SelfInstance.runOnUiThread(new Runnable() {
			  public void run() { 
					m_vInputNameView.setVisibility(View.GONE);
					EditText editText = (EditText) m_vInputNameView.findViewById(R.id.nameInputEditText);
					InputMethodManager mgr = (InputMethodManager) m_SelfInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);		
					CancelTextInputResult();
			  }
		});
	}
	
	/**
	 * Starts a new, unnamed thread on every call and does not wait for it, so the native
	 * DelayedEventsThread runs alongside the caller.
	 */
	public static void ExecuteDelayedEvents( )
	{
		Thread delayedEventsThread =  new Thread( new Runnable() {
  		  public void run() { 
  			m_SelfInstance.DelayedEventsThread( );
  		  }
		});
		delayedEventsThread.start();		
	}
	
	/**
	 * Native methods implemented in the library loaded by the static block; calling any of them
	 * before that load would fail.
	 */
	public native boolean checkInGame();
	private native void DelayedEventsThread();
    private native String GetNativeString( String name );
    public native void CheckForFullDelete( String internalStorageDir );
    public native boolean dataStoredInternal();
    public native void setDataStoreageLocation( boolean internal, String apkFilePath );
    /**
     * Asks the package manager about this app's own package and returns its sourceDir, the path of
     * the installed APK file, which onCreate passes to native code.
     */
    public String getApkFilePath(  )
    {
    	PackageManager packMgr = this.getPackageManager();
    	
    	ApplicationInfo ai = null;
    	
    	try
    	{
    		ai=packMgr.getApplicationInfo(this.getPackageName(), 0);
    	}
    	catch( PackageManager.NameNotFoundException e )
    	{
    			e.printStackTrace();
    			// A missing own package is turned into an unchecked exception, so onCreate aborts
    			// instead of continuing without an APK path.
    			throw new RuntimeException("Unable to locate assets, aborting...");
    	}
    	
    	String apkPath = ai.sourceDir;
    	return apkPath;
    }	
	
	public native boolean IsApplicationInstalled( String name, boolean onExternalStorage );
	public native void NotifyAboutApplicationIsInstalled(boolean onExternalStorage);
	public native void DeletePreviousInstall( boolean OnExternal, String sd_path);
	private native void SetAppPathFromAndroid( String dataPath );
	private native void SetScreenDensity( int density );
	private native void SetTextInputResult( String result );
	private native void CancelTextInputResult();
	
	private static PowerManager.WakeLock m_WakeLock = null;  
	
	public native void SetUpApplicationDirectorys();

    /**
     * The order of steps matters: old data is wiped before anything else, the sensor and
     * orientation settings come from the rotation before the listener uses them, and
     * m_SelfInstance is set only after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v("JellyCar3", "verb onCreate");
        
        // Makes the hardware volume keys adjust the music stream the game plays on instead of the
        // ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Runs before any native setup so that a data folder marked for deletion is removed before
        // the game could read it.
        checkForSafeDelete();
             
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
        Display display = getWindowManager().getDefaultDisplay();  
        // The display rotation at launch fixes the axis mapping and flip ranges for the whole life
        // of this instance, because setSensorVals is only called here.
        screenRot = display.getRotation();      
        setSensorVals();
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Analytics is created only if the mobile or Wi-Fi network reports CONNECTED at this
        // moment; a connection that appears later does not create it.
        if ((conMgr != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) 
                	|| ( conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && 
                			conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) 
        {
        	_analytics  = new Analytics(this);
        }

        // Gives the sound channel class a reference to this activity before any sound can be
        // played.
        CSoundChannel.setStaticActivity( this );

        // Pick a screen density from the display size
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int densityToUse = metrics.densityDpi;
    	int huge = 960;
    	int large = 640;
    	int normal = 470;
    	// For example, 1280x800 at 213 dpi passes the first test and becomes 320; 800x480 at 160
    	// fails the first and passes the second, becoming 240; 480x320 at 120 fails both and
    	// becomes 160 through the third.
    	if(metrics.widthPixels >= huge && metrics.heightPixels >= 720 && densityToUse != 320) {
    		densityToUse = 320;
    	}
    	else if( metrics.widthPixels >= large && metrics.heightPixels >= 480 && densityToUse != 320 && densityToUse != 240) {
    		densityToUse = 240;
    	}
    	else if( metrics.widthPixels >= normal && metrics.heightPixels >= 320 && densityToUse == 120) {
    		densityToUse = 160;
    	}
    	SetScreenDensity(densityToUse);
        
        Locale userLoc = Locale.getDefault();
        // oldLocale is an instance field, so the language comparison below only has something to
        // compare against if onCreate runs again on the same instance.
        if( oldLocale == null )
        	Log.i("JellyCar3", "verb oldLocale = null >_>;");
        if( oldLocale != null)
        {
        	if( oldLocale.getLanguage().compareTo(userLoc.getLanguage()) != 0 )
        	{
        		Log.i("JellyCar3", "verb onConfigChangeHappened");
        		onConfigChangeHappened = true;
        	}
        }
        
        oldLocale = userLoc;
        
        // Tests run in order and each also matches on the bare language code, so "es_MX" gives
        // SPANISH_NTSC through "es", while "pt_BR" matches none and reaches the logged English
        // fallback.
        if( userLoc.equals(Locale.US) || userLoc.equals(Locale.UK) || userLoc.equals(Locale.CANADA) || userLoc.getLanguage().compareTo("en") == 0 )
        {
        	currRegion = ENGLISH_NTSC;
        }
        else if( userLoc.equals(Locale.CANADA_FRENCH) || userLoc.equals(Locale.FRANCE) || userLoc.equals(Locale.FRENCH) || userLoc.getLanguage().compareTo("fr") == 0 )
        {
        	currRegion = FRENCH_NTSC;
        }
        else if( userLoc.equals(Locale.GERMAN) || userLoc.equals(Locale.GERMANY) || userLoc.getLanguage().compareTo("de") == 0 )
        {
        	currRegion = GERMAN;
        }
        else if( userLoc.equals(Locale.ITALIAN) || userLoc.equals(Locale.ITALY) || userLoc.getLanguage().compareTo("it") == 0 )
        {
        	currRegion = ITALIAN;
        }
        else if( userLoc.equals(Locale.JAPAN) || userLoc.equals(Locale.JAPANESE) || userLoc.getLanguage().compareTo("ja") == 0 )
        {
        	currRegion = JAPANESE;
        }
        else if( userLoc.getLanguage().compareTo("es") == 0 )
        {
        	currRegion = SPANISH_NTSC;
        }
        else
        {
        	Log.i("JellyCar3", "User loc getDisplayLanguage() = " + userLoc.getDisplayLanguage() );
        	Log.i("JellyCar3", "User loc getDisplayName = " + userLoc.getDisplayName());
        	Log.i("JellyCar3", "User loc getISO3Country = " + userLoc.getISO3Country());
        	Log.i("JellyCar3", "User loc getISO3Language = " + userLoc.getISO3Language());
        	Log.i("JellyCar3", "User loc getLanguage = " + userLoc.getLanguage());
        	currRegion = ENGLISH_NTSC;
        }
        
        // The optional "launchType" extra selects the store name and link used in invitations; a
        // missing extra, an unknown value or "Demo" leaves the defaults unchanged.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
        	if( bundle.containsKey("launchType") ) {
        		String launchType = bundle.getString("launchType");
        		if( launchType.compareTo("GooglePlay") == 0 ) {
        			modifiedEmailLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        			modifiedEmailStore = "Google Play Store";
        		}
        		else if( launchType.compareTo("AmazonMarket") == 0 ) {
        			modifiedEmailLink = "http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
        			modifiedEmailStore = "Amazon Appstore for Android";
        		}
        		else if( launchType.compareTo("BandNNook") == 0 ) {
        			modifiedEmailLink = "https://nookdeveloper.barnesandnoble.com/tools/dev/linkManager/2940043923257";
        			modifiedEmailStore = "NOOK Apps Store";
        		}
        		else if( launchType.compareTo("Verizon") == 0 ) {
        			modifiedEmailLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
        			modifiedEmailStore = "Google Play Store";
        		}
        		else if( launchType.compareTo("Demo") == 0 ) {
        			Log.i( "JellyCar3", "Demo launch type" );
        		}
        		else {
        			Log.i( "JellyCar3", "Launch type is unknown value is: " + launchType );
        		}
        	}
        }   
        
        // Native directory setup must come before InitializePrimary, which builds the GL view the
        // native renderer draws into.
        SetUpApplicationDirectorys();
        
        InitializePrimary();

		// From here on the static helpers, such as RequestTextInput, can reach this instance.
		m_SelfInstance=this;
		SoundPlayer.SetContext( this );
		
		m_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Uses the first accelerometer the sensor manager lists; it is only registered for events
		// later, in onResume.
		m_Accelerometer = m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		
		String apkFilePath = getApkFilePath();
		
		// Gives native code the APK path obtained from the package manager.
		SetAppPathFromAndroid( apkFilePath );
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only the ringing state pauses sound, and nothing here resumes it when the call ends; the
		// listener is attached in onResume and removed in onPause.
		listener = new PhoneStateListener()
		{
		    
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				switch (state)
				{
		            case TelephonyManager.CALL_STATE_RINGING:
		                if (SoundPlayer.GetInstance() != null)
		                {
							SoundPlayer.GetInstance().onPause();
		                }
		                break;
		            default:
		            	break;
                }
			}
		};
		
        // Reads the reverse-landscape constant through reflection, so a platform without that
        // field leaves the value at -1 instead of failing.
        ActivityInfo ai = new ActivityInfo();
		try
		{
	        Class actClass = ai.getClass();
			Field reverseLandscapeField = actClass.getDeclaredField("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
	        ReverseLandscapeFieldValue = reverseLandscapeField.getInt( ai );
		}
		catch( NoSuchFieldException e )
		{
			ReverseLandscapeFieldValue = -1;
		}
		catch (IllegalAccessException iae)
		{
			iae.printStackTrace();
			ReverseLandscapeFieldValue = -1;
		}
       
		// Without a reverse-landscape value the activity never switches sides, and the sensor
		// signs keep the values set by setSensorVals.
		if( ReverseLandscapeFieldValue != -1 )
		{
			orientationListener = new OrientationEventListener(this) {
			    // Fires for every angle change. Each range test has two forms: a plain one, lo <=
			    // angle <= hi, and a wrapped one, angle >= lo || angle <= hi, used when the
			    // matching "Straddles" flag says the range crosses 0. For example, 345..15 covers
			    // 350 and 10 but not 180.
			    public void onOrientationChanged (int orientation) {
			    	if( (( revLandscapeStraddles == false && orientation >= gtRevLandscapeFlip && orientation <= ltRevLandscapeFlip )
			        ||   ( revLandscapeStraddles == true && (orientation >= gtRevLandscapeFlip || orientation <= ltRevLandscapeFlip) )
			    		) && currOrientation != ReverseLandscapeFieldValue )
			    	{
			    		// Both horizontal axes change sign because the device has turned half a
			    		// turn; with ROTATION_0, {1,-1,1} becomes {-1,1,1}.
			    		negateSenseValues[1] = -negateSenseValues[1];
			    		negateSenseValues[0] = -negateSenseValues[0];
			    		// Recording the new side first means later readings in the same range fail
			    		// the currOrientation test, so the signs flip once per turn rather than on
			    		// every event.
			    		currOrientation = ReverseLandscapeFieldValue;
			            setRequestedOrientation(ReverseLandscapeFieldValue );
			    	}
			    	else if( (( landscapeStraddles == false && orientation >= gtLandscapeFlip && orientation <= ltLandscapeFlip )
					        ||   ( landscapeStraddles == true && (orientation >= gtLandscapeFlip || orientation <= ltLandscapeFlip) )
							) && currOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE )
			    	{
			    		negateSenseValues[1] = -negateSenseValues[1];
			    		negateSenseValues[0] = -negateSenseValues[0];
			    		currOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			    	}
			    }}; 
			// The listener only receives angles once enabled; onDestroy disables it.
			orientationListener.enable();
		}	
		
		// Created last; its license check runs later, from onWindowFocusChanged.
		_licenseCheck = new Licensor(this);
    }
    
    public native void unlockTextureFormat();
    public native void lockTextureFormat();
    
    /**
     * Set in onCreate and read by every static helper; it is never cleared, so it keeps pointing
     * at the most recently created instance.
     */
    private static JellyCar3Activity m_SelfInstance = null;
    
    public GLSurfaceView mGLView;
    
	protected PhoneStateListener listener;
	protected TelephonyManager telephonyManager;
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	Log.i("JellyCar3", "onRestart");
    }
    
    /**
     * Undoes onResume step by step: analytics goes to background mode, then the GL view and sound
     * are paused, and the sensor and call-state listeners are detached so no events arrive while
     * the activity is in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();       
        Log.i("JellyCar3", "onPause");
        if(_analytics != null) {
        	_analytics.backgroundAnalytics();        	
        }
        if (mGLView != null)
        {
        	mGLView.onPause();
        }
        if( SoundPlayer.GetInstance() != null )
        {
        	SoundPlayer.GetInstance().onPause();
        }
        // Unregistering here pairs with registerListener in onResume, so the accelerometer is only
        // sampled while the activity is in the foreground.
        m_SensorManager.unregisterListener(this);  
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }


/**
 * Restarts what onPause stopped and, on every resume, also starts a new DataExtractor task.
 */
@Override
protected void onResume()
{
    super.onResume();
    Log.v("JellyCar3", "onResume");
    
    DataExtractor dExtract = new DataExtractor(JellyCar3Activity.this);
    dExtract.execute();
    
    if(_analytics != null) {
    	_analytics.foregroundAnalytics();
    }
    if (mGLView != null)
    {
    	mGLView.onResume();
    }
    else {
    	Log.v("JellyCar3", "verb mGLView == null!");
    }
    // Sound is resumed here only while the credits screen is showing; in all other cases resuming
    // it is left to other code.
    if( SoundPlayer.GetInstance() != null && creditsDisplayed )
    {
    	SoundPlayer.GetInstance().onResume();
    }
    
	// Registration happens on each resume, matching the unregister call in onPause.
	m_SensorManager.registerListener(this, m_Accelerometer, SensorManager.SENSOR_DELAY_NORMAL);	
	telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	
	// When backPressOkay is set and native code reports that play is in progress, the same flag a
	// Back press would raise is raised on return.
	if( backPressOkay && checkInGame() )
	{
		m_bBackPosted = true;
	}
}

/**
 * Forwards the stop to the sound player when one exists; the sensor and GL view were already
 * paused in onPause.
 */
@Override
protected void onStop()
{
	super.onStop();
    Log.i("JellyCar3", "onStop");
    
    if( SoundPlayer.GetInstance() != null )
    {
    	SoundPlayer.GetInstance().onStop();
    }
}

@Override
protected void onStart()
{
	super.onStart();
	Log.i("JellyCar3", "onStart");
}


/**
 * Sends the final analytics event when analytics exists, and disables the orientation listener
 * when onCreate created one.
 */
@Override
public void onDestroy()
{
    Log.v("JellyCar3", "onDestroy");
    super.onDestroy();
    if(_analytics != null) {
    	_analytics.finalAnalytics();        	
    }
    if(orientationListener != null) {
    	orientationListener.disable();
    }
}
    
    /**
     * A "safeToDelete" marker file inside a Data folder means the whole folder, marker included,
     * is deleted; this is checked for the external and internal paths separately.
     */
    private void checkForSafeDelete(){
        // check for safe delete
        String sdPath="/sdcard/JellyCar3/Data";
        String internalPath = "data/data/"+getPackageName()+"/files/Data";
        
        // The marker is looked up inside the folder it protects, so deleting the folder also
        // removes the marker.
        File sdDir = new File(sdPath, "safeToDelete");
        // if the check exists in the directory then conduct a safe delete
        if(sdDir.exists()){
            // lets delete the directory
            deleteDir(new File(sdPath));
            // delete the safe check
            sdDir.delete();
        }
        
        File internalDir = new File(internalPath, "safeToDelete");
        if(internalDir.exists()){
            deleteDir(new File(internalPath));
            internalDir.delete();
        }
        
    }
    
    /**
     * Deletes depth-first because File.delete fails on a directory that still has entries; for a
     * plain file the loop is skipped and only the file itself is deleted.
     */
    private void deleteDir(File DirToDelete){
        if (DirToDelete.isDirectory()) {
            for (File fileInDir: DirToDelete.listFiles()) {
                deleteDir(fileInDir);
            }
        }
        // The directory is now empty so delete it
        DirToDelete.delete();
    }
    
    public native void NoAudioRecord();
       
    
	/**
	 * Back is always consumed, even when it does nothing; every other key goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean result = true;
	    // Only the first event of a held Back key acts; repeats fall through with result still
	    // true, so they are consumed and ignored.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {
	    	if (creditsDisplayed)
	    	{
	    		hideCredits();
	    	}
	    	else if (backPressOkay)
	        {
	            m_bBackPosted = true;
	        }
	    }
	    else if (keyCode != KeyEvent.KEYCODE_BACK)
	    {
	        // Non-Back keys, including volume keys, are handed to the parent so they keep their
	        // usual behaviour.
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	
	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}
	
	private int screenRot;
	/**
	 * Sets the two angle ranges for the orientation listener and which sensor axis feeds each
	 * output, based on screenRot; it writes only the negateSenseValues entries a rotation needs,
	 * relying on their +1 starting values for the rest.
	 */
	public void setSensorVals()
	{
        switch( screenRot )
        {
        // Neither range wraps past 0, the axes stay unchanged and the signs stay +1, so rotateX =
        // values[0] and rotateY = values[1].
        case Surface.ROTATION_90:
        	gtRevLandscapeFlip = 75;
        	ltRevLandscapeFlip = 105;
        	gtLandscapeFlip = 255;
        	ltLandscapeFlip = 285;
        	revLandscapeStraddles = false;
        	landscapeStraddles = false;
            senseEventValues[0] = 0;
            senseEventValues[1] = 1;
            senseEventValues[2] = 2;
          break;
        // Same axis order as ROTATION_90 but with X and Y negated, and the two flip ranges
        // swapped.
        case Surface.ROTATION_270:
        	 Log.i("JellyCar3", "ROTATION_270" );
         	gtRevLandscapeFlip = 255;
         	ltRevLandscapeFlip = 285;
         	gtLandscapeFlip = 75;
         	ltLandscapeFlip = 105;
         	revLandscapeStraddles = false;
         	landscapeStraddles = false;
            negateSenseValues[0] = -1;
            negateSenseValues[1] = -1;
            senseEventValues[0] = 0;
            senseEventValues[1] = 1;
            senseEventValues[2] = 2;
          break;
        // Here the reverse-landscape range 345..15 wraps past 0; the axes are swapped and X is
        // negated, so rotateX = -values[1] and rotateY = values[0].
        case Surface.ROTATION_180:
       	 Log.i("JellyCar3", "ROTATION_180" );
	    	gtRevLandscapeFlip = 345;
	    	ltRevLandscapeFlip = 15;
	    	gtLandscapeFlip = 165;
	    	ltLandscapeFlip = 195;
	    	revLandscapeStraddles = true;
	    	landscapeStraddles = false;
	        negateSenseValues[0] = -1;
	        senseEventValues[0] = 1;
	        senseEventValues[1] = 0;
	        senseEventValues[2] = 2;
          break;
        case Surface.ROTATION_0:
        	// Natural rotation: landscape sits at 345..15, which wraps past 0, hence
        	// landscapeStraddles = true. X and Y are swapped and Y is negated, so rotateX =
        	// values[1] and rotateY = -values[0].
        	gtRevLandscapeFlip = 165;
        	ltRevLandscapeFlip = 195;
        	gtLandscapeFlip = 345;
        	ltLandscapeFlip = 15;
        	revLandscapeStraddles = false;
        	landscapeStraddles = true;
            negateSenseValues[1] = -1;
            senseEventValues[0] = 1;
            senseEventValues[1] = 0;
            senseEventValues[2] = 2;
          break;
        }
	}
	
    /**
     * Each output takes the sensor value at the mapped index times its sign: with mapping {1,0,2}
     * and signs {1,-1,1}, event values (2, 9, 0) give rotateX = 9, rotateY = -2 and rotateZ = 0.
     */
    public void onSensorChanged(SensorEvent event) 
    {
    	rotateX = negateSenseValues[0] * event.values[ senseEventValues[0] ];
    	rotateY = negateSenseValues[1] * event.values[ senseEventValues[1] ];
    	rotateZ = negateSenseValues[2] * event.values[ senseEventValues[2] ];
    }

	private  SensorManager m_SensorManager;
	private Sensor m_Accelerometer;
	
    // Marks the renderer's data as loaded.
    public void ResourcesLoaded()
    {
    	((DemoGLSurfaceView)mGLView).mRenderer.DataLoaded = true;
    }
   
    /**
     * Only the non-licensed dialog id is known here, and that dialog comes from the license
     * checker; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {            
            case DISPLAYNONLICENSEDDIALOG:
                dialog = _licenseCheck.getNonLicensedDialog();
            break;
        }
        return dialog;
    }
    
    private Licensor _licenseCheck;
    private OrientationEventListener orientationListener;
    
    /**
     * Runs the license check every time the window gains focus, so it repeats after dialogs close
     * or the app returns to the foreground.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
       super.onWindowFocusChanged(hasFocus);
       if (hasFocus)
       {
           if (_licenseCheck != null)
           {
               boolean runApp = _licenseCheck.checkLicense();
               if (runApp)
               {
               }
           }
       }
    }
    
    
	/**
	 * Posts HIDECREDITS through the handler instead of hiding the credits directly, so it takes
	 * effect on a later pass of the UI loop.
	 */
	public void BackPressed(View v) {
		m_handler.sendEmptyMessage(HIDECREDITS);
	}
	
	/**
	 * Each of these link handlers opens a fixed web page with ACTION_VIEW, leaving it to whatever
	 * app handles the link.
	 */
	public void TermsOfUsePressed( View v ) {
		Intent internetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://corporate.publisher.example/corporate/terms-appgen.html"));
		startActivity( internetIntent );
	}
	
	public void PrivacyPolicyPressed( View v ) {
		Intent internetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://corporate.publisher.example/corporate/pp.html"));
		startActivity( internetIntent );
	}
	
	public void launchFacebookFollowUs() {
		Intent internetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://m.social.example/GamePage?id=000000000000000"));
		startActivity( internetIntent );
	}
	
	public void DisneyGoPressed( View v ) {
		Intent internetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://portal.publisher.example"));
		startActivity( internetIntent );
	}
	
	public void CustHelpPressed( View v ) {
		Intent internetIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://support.publisher.example"));
		startActivity( internetIntent );
	}
	
	/**
	 * Shows the second credits overlay and makes the buttons under it non-clickable, which also
	 * stops their touch listeners from drawing the press highlight.
	 */
	public void TegraShowCreditsPressed(View v) {
	    View tegraCreditLayout = findViewById(R.id.tegraCreditslayout);
		tegraCreditLayout.setVisibility(View.VISIBLE);
		Button backButton = (Button) findViewById(R.id.back);
	    backButton.setClickable(false);
	    Button tosButton = (Button) findViewById(R.id.termsofuse);
	    tosButton.setClickable(false);
	    Button ppButton = (Button) findViewById(R.id.privacypolicy);
	    ppButton.setClickable(false);
	    Button dgButton = (Button) findViewById(R.id.disneygo);
	    dgButton.setClickable(false);
        Button chButton = (Button) findViewById(R.id.custhelp);
        chButton.setClickable(false);
        Button tegraButton = (Button) findViewById(R.id.tegracredits);
        tegraButton.setClickable(false);
	}

	/**
	 * Hides the overlay again and re-enables the same six buttons that TegraShowCreditsPressed
	 * disabled.
	 */
	public void TegraHideCreditsPressed(View v) {
		findViewById(R.id.tegraCreditslayout).setVisibility(View.GONE);
	    Button backButton = (Button) findViewById(R.id.back);
	    backButton.setClickable(true);
	    Button tosButton = (Button) findViewById(R.id.termsofuse);
	    tosButton.setClickable(true);
	    Button ppButton = (Button) findViewById(R.id.privacypolicy);
	    ppButton.setClickable(true);
	    Button dgButton = (Button) findViewById(R.id.disneygo);
	    dgButton.setClickable(true);
        Button chButton = (Button) findViewById(R.id.custhelp);
        chButton.setClickable(true);
        Button tegraButton = (Button) findViewById(R.id.tegracredits);
        tegraButton.setClickable(true);
	}
    
	/**
	 * Sends a single tracking event the first time it runs per install and only logs on every
	 * later call; the "initialRun" preference records which case applies.
	 */
	public void chaoticMoonAnalytics(boolean isTegra)
	{
        Log.i("JellyCar3", "isTegra = " + String.valueOf(isTegra));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference reads as true, so a fresh install or cleared app data counts as the
		// first run.
		boolean initialRun = prefs.getBoolean("initialRun", true);
		
        if (initialRun)
        {
        	Log.i("JellyCar3", "initialRun update analytics");
            
		    GoogleAnalytics myInstance = GoogleAnalytics.getInstance(this);  
			Tracker myTracker = myInstance.getTracker("UA-00000000-0");      
			myInstance.setDefaultTracker(myTracker);  
			EasyTracker.getInstance().activityStart(this);

			String tegraString = "NONTEGRA";
			// The event's action is the device's ANDROID_ID, its label is the OS release string,
			// its category is chosen by the flag, and its value is 1.
			String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			String androidVersion = Build.VERSION.RELEASE;

			if (isTegra)
			{
				tegraString = "TEGRA";
			}
			
			Log.i("JellyCar3", "CMTRACKING tegraString = " + tegraString);
			Log.i("JellyCar3", "CMTRACKING deviceID = " + deviceID);
			Log.i("JellyCar3", "CMTRACKING androidVersion = " + androidVersion);
			
			// (eventCategory, eventAction, eventLabel, value) 
			myTracker.trackEvent(tegraString, deviceID, androidVersion, 1L);
			
			EasyTracker.getInstance().activityStop(this);
	        // Written only after the event was handed to the tracker, and with commit so the write
	        // finishes before the method returns; every later call then takes the else branch.
	        prefs.edit().putBoolean("initialRun", false).commit();  //record the fact that the app has been started at least once
        }
		else
		{
			Log.i("JellyCar3", "non-initial run");
		}
	}
}
