/*
 * Runs the Android Market license check for the game's activity and builds the dialog meant for a
 * refused license. The constructor builds that dialog, wires a LicenseChecker to a server-managed
 * policy, and starts a check at once. Results arrive through the inner callback. A successful
 * result sets the static isValid flag, and checkLicense starts another check on each call while
 * that flag is unset. A refusal is reported by sending message 1 to the activity's m_handler,
 * while the dialog itself is only handed out through getNonLicensedDialog.
 */
package mpp.JellyCar3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class Licensor 
{
	/**
	 * Public key the licensing library uses to verify the signed responses from the licensing
	 * server.
	 */
	private final static String BASE64_PUBLIC_KEY = 
		"YOUR_BASE64_PUBLIC_KEY";
	
	// Generate 20 random bytes, and put them here.
	private final static byte[] SALT =
		new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * isValid equals this only after the callback's allow has run. The two are compared only for
	 * equality, so any other value counts as not yet licensed.
	 */
	private final static int validLicense = 819267;
	/**
	 * Static, so once a license is confirmed it stays confirmed for every Licensor created later
	 * in the same process. The start value differs from validLicense.
	 */
	private static int isValid = 20; 
		
	JellyCar3Activity jc3Activity;
	private AlertDialog nonLicensedDialog = null;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	
	public Licensor(JellyCar3Activity jc3a)  
	{
		jc3Activity = jc3a;
		
		// The dialog is built before any check starts, so it already exists when a refusal can be
		// reported.
		createNonLicensedDialog();
		
		// Try to use more data here. ANDROID_ID is a single point of attack.
		String phoneid = Settings.Secure.getString(jc3a.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Library calls this when it's done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		
		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(
		jc3a.getApplicationContext(), new ServerManagedPolicy(jc3a, 
		                    new AESObfuscator(SALT, "mpp.JellyCar3", phoneid)),
				                            BASE64_PUBLIC_KEY);
		
		doCheck();
	}
	
	/**
	 * Returns true when it started a new check and false when the license is already confirmed.
	 * For example, before allow runs, 20 != 819267, so a check starts and true is returned. After
	 * allow, the flags match and nothing is done.
	 */
	public boolean checkLicense()
	{
		boolean checked = false;
		if(isValid != validLicense)
		{
			Log.i("JellyCar3","checkLicense");
			doCheck();
			checked = true;
		}
		return checked;
	}
	
	private void doCheck() 
	{
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
	
	private void createNonLicensedDialog()
	{
		final AlertDialog.Builder nonLicenseBuilder = new AlertDialog.Builder(this.jc3Activity);
		LinearLayout buttons;
		LinearLayout buttons2;
		buttons2 = new LinearLayout(this.jc3Activity);

		buttons = new LinearLayout(this.jc3Activity);
        buttons.setLayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER);

        Button closeButton = new Button(this.jc3Activity);
        closeButton.setTextSize(20);
        // Close dismisses the activity's managed dialog with id 1 and ends the activity, so the
        // game cannot continue from here.
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	jc3Activity.dismissDialog(1);
            	jc3Activity.finish();
            }
        });
        closeButton.setClickable(true);
        closeButton.setText("Close");
            
        Button buttonCan = new Button(this.jc3Activity);
        buttonCan.setTextSize(20);
        buttonCan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
            	// The dialog is dismissed but the activity is not finished, so the user can come
            	// back from the store page.
            	jc3Activity.dismissDialog(1);
            	
            	Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
            	"http://market.android.com/details?id="
            	+
            	jc3Activity.getPackageName()));
            	
            	jc3Activity.startActivity(marketIntent);
            }
        });

        buttonCan.setClickable(true);
        buttonCan.setText("Buy game?");
        
        TextView textOK = new TextView(this.jc3Activity);
        textOK.setPadding(20,0,20,0);
        textOK.setTextSize(20);
        textOK.setText("You do not have the licenses to play this game please purchase from the Android Market.", 
        		TextView.BufferType.NORMAL);
        // Lets a long message scroll inside the dialog instead of being clipped.
        textOK.setMovementMethod(new ScrollingMovementMethod());
        
        buttons.setPadding(20, 0, 20, 0);
        buttons.addView(textOK, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        buttons2.addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttons2.addView(buttonCan, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        buttons2.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        buttons2.setOrientation(LinearLayout.HORIZONTAL);
        buttons2.setGravity(Gravity.CENTER);
        
        // The message sits above a centred horizontal row holding Close and the buy button.
        buttons.addView(buttons2, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                
        LinearLayout floatScreenTitle = new LinearLayout(this.jc3Activity);
        floatScreenTitle.setOrientation(LinearLayout.VERTICAL);
        floatScreenTitle.setGravity(Gravity.CENTER);
        
        TextView floatScreenTitleText = new TextView(this.jc3Activity);
		floatScreenTitleText.setText("License Invalid");
		floatScreenTitleText.setTextSize(26);
		floatScreenTitleText.setGravity(Gravity.CENTER);
		
		floatScreenTitle.addView(floatScreenTitleText, 
				new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				
		nonLicenseBuilder.setCustomTitle(floatScreenTitle);
		nonLicenseBuilder.setView(buttons);
		nonLicensedDialog  = nonLicenseBuilder.create();
		// Cancelling, for example with the back key, also finishes the activity, the same as
		// Close.
		nonLicensedDialog.setCancelable(true);
		nonLicensedDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog )
			{
				jc3Activity.finish();
			}
		});
	}
	
	public AlertDialog getNonLicensedDialog()
	{
		return this.nonLicensedDialog;
	}
	
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback 
	{
		public void allow(int reason) 
		{
			// Returning here leaves isValid unset, so a later checkLicense call starts a new
			// check.
			if (jc3Activity.isFinishing()) 
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			isValid = validLicense;
			
		}
		public void dontAllow(int reason) 
		{
			if (jc3Activity.isFinishing()) 
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// A retry starts another check at once and sends nothing to the handler, so the
			// activity sees no refusal yet.
			if (reason == Policy.RETRY ) {
		        // The server could not be reached, so check again.
			    Log.i("JellyCar3", "Policy.RETRY!");
		        doCheck();
		    } else {
		        // Otherwise, the user is not licensed to use this app.
		    	if (reason == 561 ) 
		    	{
		            // Not licensed
		    		jc3Activity.m_handler.sendEmptyMessage(1);
		        } else {
		    		// These branches only log the name of the error. Every non-retry reason ends
		    		// in the same log line and the same handler message.
		    		if(reason == LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED)
		    		{
		    			Log.i("JellyCar3", "ERROR_NOT_MARKET_MANAGED");
		    		} else if(reason == LicenseCheckerCallback.ERROR_NON_MATCHING_UID)
		    		{
		    			Log.i("JellyCar3", "ERROR_NON_MATCHING_UID");
		    		} else if(reason == LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME)
		    		{
		    			Log.i("JellyCar3", "ERROR_INVALID_PACKAGE_NAME");
		    		} else if(reason == LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS)
		    		{
		    			Log.i("JellyCar3", "ERROR_CHECK_IN_PROGRESS");
		    		} else if(reason == LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY)
		    		{
		    			Log.i("JellyCar3", "ERROR_INVALID_PUBLIC_KEY");
		    		} else if(reason == LicenseCheckerCallback.ERROR_MISSING_PERMISSION)
		    		{
		    			Log.i("JellyCar3", "ERROR_MISSING_PERMISSION");
		    		}
		    		Log.i("JellyCar3", "Don't Allow reason = " + String.valueOf(reason));
		    		jc3Activity.m_handler.sendEmptyMessage(1);
		        }
		    }
		}
		/**
		 * Only logs. No message goes to the handler and isValid is unchanged, so the next
		 * checkLicense call checks again.
		 */
		public void applicationError(int errorCode) 
		{
			if (jc3Activity.isFinishing()) 
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// The license checker library was set up or called incorrectly.
			Log.e("JellyCar3", "Fatal error in licensor errorCode = " + String.valueOf(errorCode));
		}
	}
}
