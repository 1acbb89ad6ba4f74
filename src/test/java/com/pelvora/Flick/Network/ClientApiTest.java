/*
 * Drives the Flick client API against a real FlickServer started through FlickHost, with a
 * Recorder listener that turns events into strings the tests await. The first test covers commands
 * queued before binding, two clients in one process hearing the same news, property changes stored
 * on the server, repeat queries that add no events, and unbinding. The second test sends messages
 * naming an unknown identifier in both directions. The @After method stops the service, so each
 * test starts without one.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Message;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.UI.FlickHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {
	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void commandsReachTheServiceAndAnswersReachTheListeners() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FlickServer server = FlickHost.startService();
		File file = new File(app.getCacheDir(), "list.csv");
		Files.write(file.toPath(), "a,b\n".getBytes("UTF-8"));

		Flick flick = new Flick(app);
		Recorder r = new Recorder();
		flick.addListener(r);
		// Both are queued until the service connects
		flick.addObject("hello.txt", "Hello there");
		flick.importUri(Uri.fromFile(file));
		// Right after the calls, before the looper has run, the client is still unbound, which
		// shows that both commands were queued.
		assertFalse(flick.isBound());
		r.await("ready hello.txt");
		r.await("ready list.csv");
		assertTrue(flick.isBound());
		assertEquals(1, server.clients.size());

		FlickRemoteObject hello = r.objects.get("hello.txt");
		assertEquals("Hello there", new String(Files.readAllBytes(hello.getDataFile().toPath()), "UTF-8"));
		// "Hello there" is 11 UTF-8 bytes, so an object made here reports 11 for both its size and
		// its progress.
		assertEquals(11, hello.getProgress());
		assertEquals(11, hello.getSize());
		assertTrue(hello.isCreatedByUs());
		assertEquals("a,b\n", new String(Files.readAllBytes(r.objects.get("list.csv").getDataFile().toPath()), "UTF-8"));

		// A second client in the same process hears the same news
		Flick other = new Flick(app);
		Recorder r2 = new Recorder();
		other.addListener(r2);
		r2.await("connected");
		flick.addBlankObject("blank");
		r.await("got blank");
		r2.await("got blank");
		assertEquals(0, r.objects.get("blank").getDataFile().length());

		flick.setObjectWidth(hello, 123);
		flick.setObjectPosition(hello, 40, 50);
		flick.setObjectLocked(hello, true);
		flick.setAdhocNetworkEnabled(true);
		// The setters go through messages, so running the looper for 100 ms lets the server apply
		// them before ServerSide.stored reads its copy.
		FlickHost.run(100);
		FlickObject stored = ServerSide.stored(server, hello.getIdentifier());
		assertEquals(123, stored.width);
		assertEquals(40, stored.posX);
		assertEquals(50, stored.posY);
		assertTrue(stored.locked);
		assertFalse(flick.isAdhocNetworkEnabled());

		// A second query announces nothing new
		int before = r.events.size();
		flick.queryObjects();
		flick.queryPeers();
		FlickHost.run(100);
		assertEquals(before, r.events.size());

		flick.deleteObject(r.objects.get("blank"));
		r.await("deleted blank");
		// Of the three objects made, deleting blank leaves hello.txt and list.csv.
		assertEquals(2, server.getObjects().size());

		flick.unbind(app);
		other.unbind(app);
		FlickHost.run(100);
		assertTrue(server.clients.isEmpty());
	}

	@Test
	public void unknownIdentifiersAreIgnoredOnBothSides() throws Exception {
		FlickServer server = FlickHost.startService();
		Flick flick = new Flick(RuntimeEnvironment.getApplication());
		Recorder r = new Recorder();
		flick.addListener(r);
		flick.addObject("kept.txt", "x");
		r.await("ready kept.txt");
		int before = r.events.size();

		// Each client-to-server command is sent straight to the server's messenger and names an
		// identifier the server lacks; arg1 of 1 would lock a matching object if there were one.
		for (int what : new int[] { Flick.MSG_DELETEOBJECT, Flick.MSG_SETLOCKED, Flick.MSG_SETWIDTH, Flick.MSG_SAVEOBJECT, Flick.MSG_BROADCAST }) {
			Message m = Message.obtain(null, what);
			m.obj = "no-such-object";
			m.arg1 = 1;
			server.messenger.send(m);
		}
		// Server-to-client notices carrying the same unknown identifier go through
		// server.sendMessage, toward the bound client's handler.
		for (int what : new int[] { Flick.MSG_STATECHANGE, Flick.MSG_OBJECTDELETED, Flick.MSG_SENDFAILED, Flick.MSG_SENDCOMPLETE, Flick.MSG_AUTODESTRUCTCHANGED, Flick.MSG_PEERSTATECHANGE }) {
			Message m = new Message();
			m.what = what;
			m.obj = "no-such-object";
			server.sendMessage(m);
		}
		FlickHost.run(100);
		// The single object survives unlocked, and the client records no new event.
		assertEquals(1, server.getObjects().size());
		assertFalse(server.getObjects().get(0).locked);
		assertEquals(before, r.events.size());
	}
}
