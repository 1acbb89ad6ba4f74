/*
 * Starts the Flick service and the main activity under Robolectric, then checks where startup
 * leads and how shared files arrive. The first test shows that with no stored display name the
 * welcome screen is launched. It also shows that a share intent adds the file once, both to the
 * server's objects and to the board, with a document icon. The second test stores a display name
 * first, so the next activity started is the settings screen opened from the menu. The service is
 * stopped after each test so the next one starts fresh.
 */
package com.pelvora.Flick.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.pelvora.Flick.Network.FlickServer;
import com.pelvora.Flick.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void startBindsToTheServiceAndShowsASharedFile() throws Exception {
		// The service is started before the activity, and the activity's binding to it is asserted
		// below.
		FlickServer server = FlickHost.startService();
		ActivityController<MainActivity> controller = FlickHost.startMain();
		MainActivity activity = controller.get();
		
		assertNotNull(FlickApplication.tracker);
		assertTrue(activity.flick.isBound());
		// First run: no display name yet, so the welcome screen opens
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
		FileWriter w = new FileWriter(file);
		w.write("%PDF-1.4");
		w.close();
		// Delivers a share intent for the file to the running activity. It then polls up to 100
		// times in 50 ms steps, about five seconds, until an object view appears.
		controller.newIntent(FlickHost.share(file));
		for (int i = 0; i < 100 && activity.objects.isEmpty(); i++) FlickHost.run(50);
		
		// One server object and one view: the shared file is added once, keeps its name and sits
		// on the board.
		assertEquals(1, server.getObjects().size());
		assertEquals(1, activity.objects.size());
		FlickObjectView view = activity.objects.get(0);
		assertEquals("report.pdf", view.flickObject.getName());
		assertEquals(activity.board, view.getParent());
		// The object's first child is its icon, and a PDF gets the document drawable.
		ImageView icon = (ImageView) view.getChildAt(0);
		assertEquals(R.drawable.pages_document, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
	
	@Test
	public void settingsMenuOpensSettings() {
		FlickHost.startService();
		// A stored display name skips the welcome screen, so the next started activity is the one
		// the settings menu item opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("displayName", "Ann").commit();
		MainActivity activity = FlickHost.startMain().get();
		
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
	}
}
