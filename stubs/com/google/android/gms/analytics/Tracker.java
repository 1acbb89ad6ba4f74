// Stand-in for Google Analytics' Tracker (an analytics service, not served here): each hit
// gets the current screen name and is logged and kept in memory instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	final String trackingId;
	String screenName = null;
	final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null)
			hit.put("&cd", screenName);
		hits.add(hit);
		Log.d("Analytics", trackingId + " " + hit);
	}
}
