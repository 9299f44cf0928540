// Stand-in for the analytics service (no service here): it sends nothing and logs each
// notification's name or event under the tag "DMOAnalytics", so a run sees what would be sent.
package com.disneymobile.analytics;

import android.content.Context;
import android.util.Log;

import com.disneymobile.mocha.NSMutableDictionary;
import com.disneymobile.mocha.NSNotification;

public class DMOAnalytics
{
	private static final String TAG = "DMOAnalytics";
	private static DMOAnalytics sharedManager;

	public DMOAnalytics(String apiKey, String secret, Context context)
	{
		sharedManager = this;
	}

	public static DMOAnalytics sharedAnalyticsManager()
	{
		return sharedManager;
	}

	public void appStartNotification(NSNotification notification)
	{
		Log.i(TAG, notification.name());
	}

	public void appBackgroundNotification(NSNotification notification)
	{
		Log.i(TAG, notification.name());
	}

	public void appForegroundNotification(NSNotification notification)
	{
		Log.i(TAG, notification.name());
	}

	public void appQuitNotification(NSNotification notification)
	{
		Log.i(TAG, notification.name());
	}

	public void logAnalyticsEvent(String event)
	{
		Log.i(TAG, "event " + event);
	}

	public void logAnalyticsEventWithContext(String event, NSMutableDictionary context)
	{
		Log.i(TAG, "event " + event + " " + context);
	}
}
