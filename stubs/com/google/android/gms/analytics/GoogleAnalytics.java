// Stand-in for Google Analytics (an analytics service, not served here): it hands out
// Trackers that keep their hits on this device and send nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	static GoogleAnalytics instance = null;

	public static GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
