// Stand-in for the tracking service's tracker: it sends nothing and logs each event under the tag
// "GoogleAnalytics".
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
	private final String trackingId;

	Tracker(String trackingId)
	{
		this.trackingId = trackingId;
	}

	public void trackEvent(String category, String action, String label, Long value)
	{
		Log.i("GoogleAnalytics", trackingId + " event " + category + " " + action + " " + label + " " + value);
	}
}
