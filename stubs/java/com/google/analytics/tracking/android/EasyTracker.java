// Stand-in for the tracking service's activity tracker: it logs the start and stop it is told of.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker
{
	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance()
	{
		return instance;
	}

	public void activityStart(Activity activity)
	{
		Log.i("GoogleAnalytics", "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity)
	{
		Log.i("GoogleAnalytics", "activityStop " + activity.getLocalClassName());
	}
}
