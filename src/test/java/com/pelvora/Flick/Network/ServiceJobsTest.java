/*
 * Covers service jobs other than networking: saving an object into the Download folder, the
 * autodestruct countdown, reloading objects from disk after a restart, and the 15-second idle
 * shutdown. Each test mounts external storage, starts the service and adds a Recorder to a new
 * client. Objects are added through add, which waits until each is ready. The restart and shutdown
 * tests build extra service instances directly and destroy them at the end.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.UI.FlickHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	Application app;
	FlickServer server;
	Flick flick;
	Recorder r = new Recorder();

	@Before
	public void start() {
		// External storage must report mounted for Save to reach the Download folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		server = FlickHost.startService();
		flick = new Flick(app);
		flick.addListener(r);
	}

	/**
	 * Adds an object through the client and returns it once it is ready, looked up by name.
	 */
	FlickRemoteObject add(String name, String data) {
		flick.addObject(name, data);
		r.await("ready " + name);
		return r.objects.get(name);
	}

	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void saveCopiesIntoDownloadAndRemovesTheObject() throws Exception {
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		assertFalse(download.exists());

		FlickRemoteObject first = add("note.txt", "first");
		File source = first.getDataFile();
		flick.save(first);
		r.await("deleted note.txt");
		assertEquals("first", new String(Files.readAllBytes(new File(download, "note.txt").toPath()), "UTF-8"));
		assertFalse(source.exists());
		assertTrue(server.getObjects().isEmpty());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast asks the media scanner to pick up the saved file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());

		r.events.clear();
		// A second save under the same name is expected to go to "note (1).txt".
		flick.save(add("note.txt", "second"));
		r.await("deleted note.txt");
		assertEquals("second", new String(Files.readAllBytes(new File(download, "note (1).txt").toPath()), "UTF-8"));

		// With no Download folder to be had, the object keeps its data and the user is told
		for (File f : download.listFiles()) f.delete();
		download.delete();
		// An empty file takes the place of the Download folder, so the folder cannot be created.
		Files.write(download.toPath(), new byte[0]);
		r.events.clear();
		FlickRemoteObject third = add("note.txt", "third");
		flick.save(third);
		r.await("deleted note.txt");
		// The deleted event still arrives, but the data file keeps its contents and a toast names
		// the file.
		assertEquals("third", new String(Files.readAllBytes(third.getDataFile().toPath()), "UTF-8"));
		assertEquals("note.txt could not be saved to your Download folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autodestructCountsDownEachSecondThenDeletes() {
		FlickRemoteObject doomed = add("doomed.txt", "x");
		FlickRemoteObject kept = add("kept.txt", "y");
		// An autodestruct of 0 leaves kept.txt at -1 with no timer, as asserted below.
		flick.setObjectAutodestruct(kept, 0);
		flick.setObjectAutodestruct(doomed, 2);
		// A countdown of 2 is seen at 1 and then deletes the object and its data file.
		r.await("autodestruct doomed.txt 1");
		r.await("deleted doomed.txt");
		assertFalse(doomed.getDataFile().exists());
		assertEquals(1, server.getObjects().size());
		assertEquals(-1, server.getObjects().get(0).getAutodestruct());
		assertNull(server.getObjects().get(0).autodestructTimer);
	}

	@Test
	public void objectsSurviveARestartOfTheService() throws Exception {
		FlickRemoteObject o = add("plan.txt", "plan");
		flick.setObjectPosition(o, 70, 80);
		flick.setObjectWidth(o, 150);
		flick.setObjectLocked(o, true);
		flick.setObjectAutodestruct(o, 60);
		FlickHost.run(100);
		// The folder that holds each object's own folder.
		File home = o.getDataFile().getParentFile().getParentFile();
		// A folder with no Info.json and one with truncated JSON must both be skipped on reload,
		// leaving exactly one object.
		new File(home, "no-info").mkdirs();
		File broken = new File(home, "broken");
		broken.mkdirs();
		Files.write(new File(broken, "Info.json").toPath(), "{\"name\":".getBytes("UTF-8"));
		FlickHost.stopService();

		// A fresh service instance is expected to reload the stored objects with their place,
		// width, lock and a running autodestruct timer.
		FlickServer restarted = Robolectric.buildService(FlickServer.class).create().get();
		assertEquals(1, restarted.getObjects().size());
		FlickObject loaded = restarted.getObjects().get(0);
		assertEquals(o.getIdentifier(), loaded.getIdentifier());
		assertEquals("plan.txt", loaded.getName());
		assertEquals("plan", new String(Files.readAllBytes(loaded.getDataFile().toPath()), "UTF-8"));
		assertEquals(70, loaded.posX);
		assertEquals(80, loaded.posY);
		assertEquals(150, loaded.width);
		assertTrue(loaded.locked);
		assertNotNull(loaded.autodestructTimer);
		// Destroys the extra instance, whose reloaded autodestruct timer would otherwise keep
		// running.
		restarted.onDestroy();
	}

	@Test
	public void serviceStopsAfter15SecondsOnlyWhenUnused() throws Exception {
		r.await("connected");
		FlickHost.run(100);
		// The start armed a shutdown before the client bound; the client keeps the service alive
		FlickServer unused = Robolectric.buildService(FlickServer.class).create().get();
		unused.maybeShutdown();
		FlickServer background = Robolectric.buildService(FlickServer.class).create().get();
		// backgroundService set to 1 means maybeShutdown arms no timer, which the next assertion
		// checks.
		app.getSharedPreferences("prefs", 0).edit().putInt("backgroundService", 1).commit();
		background.maybeShutdown();
		assertNull(background.shutdownTimer);

		// A transfer that starts during the wait keeps the service alive
		app.getSharedPreferences("prefs", 0).edit().putInt("backgroundService", 0).commit();
		FlickServer busy = Robolectric.buildService(FlickServer.class).create().get();
		busy.maybeShutdown();
		// A TransferProgress created during the wait must stop the pending shutdown.
		new TransferProgress(busy);

		// 14 s and then 16 s bracket the 15-second delay.
		Thread.sleep(14000);
		assertFalse(shadowOf(unused).isStoppedBySelf());
		Thread.sleep(2000);
		assertTrue(shadowOf(unused).isStoppedBySelf());
		assertFalse(shadowOf(busy).isStoppedBySelf());
		// The service from startService has a bound client, so it is never stopped.
		assertFalse(shadowOf(server).isStoppedBySelf());
		for (FlickServer s : new FlickServer[] { unused, background, busy }) s.onDestroy();
	}
}
