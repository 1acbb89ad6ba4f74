package com.pelvora.Flick.UI;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelvora.Flick.R;

/**
 * The application object. It holds the analytics tracker that the screens and the network code
 * report to.
 */
public class FlickApplication extends Application{
	public static Tracker tracker = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
	}
}
