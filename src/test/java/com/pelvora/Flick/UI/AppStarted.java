package com.pelvora.Flick.UI;

import com.pelvora.Flick.Network.FlickServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Tests of the running app: the service started and bound, MainActivity resumed, no first-run screen. */
abstract class AppStarted {
	FlickServer server;
	MainActivity activity;

	@Before
	public void start() {
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("displayName", "Phone").commit();
		server = FlickHost.startService();
		activity = FlickHost.startMain().get();
	}

	@After
	public void stopService() {
		FlickHost.stopService();
	}

	//Adds an object through the app's client and waits until its view has dropped in
	FlickObjectView add(String name, String data) {
		int before = activity.objects.size();
		activity.flick.addObject(name, data);
		FlickHost.runUntil("object " + name, () -> activity.objects.size() > before);
		FlickHost.run(1200);
		return activity.objects.get(before);
	}
}
