// Stand-in for the tracking service's entry point (no service here): it hands out trackers that
// send nothing and log what they are given.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	public static GoogleAnalytics getInstance(Context context)
	{
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker getTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}

	// Nothing here reads a default tracker back.
	public void setDefaultTracker(Tracker tracker)
	{
	}
}
