/*
 * Sends app lifecycle and custom events to an analytics library. The first construction creates a
 * DMOAnalytics manager and posts an app-start notification. The other methods each look up the
 * shared manager at call time to post background, foreground or quit notifications or to log named
 * events.
 */
package mpp.JellyCar3;

import com.disneymobile.analytics.DMOAnalytics;
import com.disneymobile.mocha.NSMutableDictionary;
import com.disneymobile.mocha.NSNotification;

public class Analytics {
	
	private static final String API_KEY = "YOUR_API_KEY";
	private static final String Secret = "YOUR_SECRET";
	/**
	 * Static guard: the manager is created and app start is reported once per process, however
	 * many instances are built.
	 */
	static boolean created = false;
	
	    
	public Analytics( JellyCar3Activity activity )
	{
		if (!created)
		{
			created = true;
			
			DMOAnalytics analyticsManager = new DMOAnalytics(API_KEY,Secret,activity);
			// Each notification carries this Analytics object as its sender.
			NSNotification notification = NSNotification.notificationWithNameAndObject("App Start",this);
			
			analyticsManager.appStartNotification(notification); 
		}
	}
	
	public void backgroundAnalytics ()
	{
		DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
		// Background, foreground and quit each use their own notification name and matching
		// manager method.
		NSNotification notification = NSNotification.notificationWithNameAndObject("App background",this);
		sharedManager.appBackgroundNotification(notification); 
	}
	
	
	public void foregroundAnalytics ()
	{
		DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
		NSNotification notification = NSNotification.notificationWithNameAndObject("App foreground",this);
		sharedManager.appForegroundNotification(notification); 
	}
	
	
	public void finalAnalytics ()
	{
		DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
		NSNotification notification = NSNotification.notificationWithNameAndObject("App quit",this);
		sharedManager.appQuitNotification(notification); 
	}
	
	
	public void logAnalytic ( String stringToLog )
	{
		DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
		sharedManager.logAnalyticsEvent( stringToLog ); 
	}
	
	
	
	/**
	 * Same as logAnalytic, but attaches the details dictionary as context for the event.
	 */
	public void logAnalyticWithData ( String stringToLog, NSMutableDictionary details )
	{
		DMOAnalytics sharedManager = DMOAnalytics.sharedAnalyticsManager();
		sharedManager.logAnalyticsEventWithContext( stringToLog, details ); 
	}
}
