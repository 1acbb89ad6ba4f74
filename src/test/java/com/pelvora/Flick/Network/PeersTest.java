/*
 * Exercises the service's peer handling over real loopback sockets: WirePeer plays a remote
 * device, and the Recorder captures what a bound Flick client is told. Each test starts the
 * service, binds a client and waits for "connected"; the After method stops the service. The
 * server's peer and connection lists are read directly to check state. The tests cover the
 * handshake acceptance rules and the per-peer connection limit, receiving an object in pieces with
 * a notification and autodestruct, which connection a send stays on while keep-alives run, one
 * send at a time per peer, and broadcast.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.UI.FlickHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeersTest {
	FlickServer server;
	Flick flick;
	/**
	 * One Recorder per test instance, so events from one test never reach another.
	 */
	Recorder r = new Recorder();

	@Before
	public void start() {
		server = FlickHost.startService();
		flick = new Flick(RuntimeEnvironment.getApplication());
		flick.addListener(r);
		// Waiting for "connected" ensures the client is bound before any peer connects, so no peer
		// callbacks are missed.
		r.await("connected");
	}

	/**
	 * Fills with i*31 truncated to a byte, for example i=9 gives 279, stored as 23. The
	 * non-repeating pattern makes dropped or reordered bytes show up in array comparisons.
	 */
	static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) data[i] = (byte) (i * 31);
		return data;
	}

	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void handshakeRulesAndDisconnect() throws Exception {
		WirePeer alice = WirePeer.connect(server, "peer-A", "Alice");
		// The server answers the handshake with its own identifier.
		assertEquals(server.ourIdentifier(), alice.theirHandshake.get("identifier"));
		r.await("peer Alice");
		// The device type comes from the handshake's "device" field, which WirePeer always sets to
		// "laptop".
		assertEquals("laptop", r.peers.get("Alice").getDeviceType());
		flick.queryPeers();
		FlickHost.run(100);
		// After queryPeers and 100 ms of running, there must still be exactly one "peer Alice"
		// event.
		assertEquals(1, r.events.stream().filter(e -> e.equals("peer Alice")).count());

		// Our own identifier, or none, is closed at once and no peer appears
		assertNull(WirePeer.connect(server, server.ourIdentifier(), "Me").readJson());
		// readJson returns null at end of stream, so null means the server closed the connection
		// without replying.
		assertNull(WirePeer.connect(server, null, "Nobody").readJson());

		WirePeer[] more = new WirePeer[3];
		// Three more connections with the same identifier are expected to join the existing peer,
		// not create new ones.
		for (int i = 0; i < 3; i++) more[i] = WirePeer.connect(server, "peer-A", "Alice");
		FlickHost.runUntil("4 connections", () -> server.peers.size() == 1 && server.peers.get(0).connections.size() == 4);
		// A fifth connection is refused, which caps each peer at four; the list still holds one
		// peer with four connections.
		assertNull(WirePeer.connect(server, "peer-A", "Alice").readJson());
		assertEquals(4, server.peers.get(0).connections.size());
		assertEquals(1, r.peers.size());

		alice.close();
		for (WirePeer p : more) p.close();
		// The peer is reported gone only after all four of its connections have closed.
		r.await("peer gone Alice");
		assertTrue(server.peers.isEmpty());
		// The peer's keep-alive timer ends with it
		FlickHost.runUntil("no ping timer", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Ping Timer")));
	}

	@Test
	public void receivedObjectArrivesWithNotificationAndAutodestruct() throws Exception {
		WirePeer alice = WirePeer.connect(server, "peer-A", "Alice");
		r.await("peer Alice");
		byte[] data = bytes(100000);
		// dl is the full length of 100000 and ad is an autodestruct of 30; id, cr, f, ra and w are
		// checked below against getIdentifier, getCreator, getFlickedFrom, getRatio and getWidth.
		JSONObject meta = new JSONObject().put("id", "obj-1").put("n", "song.mp3").put("cr", "peer-A").put("f", "Alice")
				.put("ra", 0.5).put("w", 200).put("dl", data.length).put("ad", 30);
		alice.out.write(new byte[] { 0, 0 }); // keep-alive bytes come first
		// Only 40000 of the 100000 bytes are sent, so the object is reported while it is still in
		// the receiving state.
		alice.send(meta, Arrays.copyOf(data, 40000));
		r.await("got song.mp3");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		FlickHost.runUntil("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		assertEquals("Incoming Flick", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
		FlickRemoteObject song = r.objects.get("song.mp3");
		assertEquals(FlickRemoteObject.OBJSTATE_RECEIVING, song.getState());

		// The remaining 60000 bytes complete the object, and it turns ready with progress equal to
		// the full length.
		alice.out.write(Arrays.copyOfRange(data, 40000, data.length));
		r.await("ready song.mp3");
		assertEquals(data.length, song.getProgress());
		assertArrayEquals(data, java.nio.file.Files.readAllBytes(song.getDataFile().toPath()));
		assertEquals("obj-1", song.getIdentifier());
		assertEquals("peer-A", song.getCreator());
		assertEquals("Alice", song.getFlickedFrom());
		assertEquals(0.5f, song.getRatio(), 0);
		assertEquals(200, song.getWidth());
		// An autodestruct of 30 is seen counting down to 29.
		r.await("autodestruct song.mp3 29");
		// The incoming notification must be cleared after the object has been received.
		FlickHost.runUntil("notification removed", () -> shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void keepAliveSkipsTheConnectionCarryingASendWhenAFasterOneJoins() throws Exception {
		// Alice reads through a small window, so a big send stays on this first connection for a while
		Socket socket = new Socket();
		// An 8192-byte receive buffer on Alice's side makes the 8 MiB send block on this
		// connection for a while.
		socket.setReceiveBufferSize(8192);
		socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), WirePeer.port(server)));
		WirePeer slow = new WirePeer(socket);
		Thread.sleep(300); // a late handshake gives this connection the higher metric
		slow.handshake("peer-A", "Alice");
		r.await("peer Alice");
		// 8 MiB of 'b' characters, so every byte on the wire can be checked.
		flick.addObject("big.bin", new String(new char[8 * 1024 * 1024]).replace('\0', 'b'));
		r.await("ready big.bin");

		flick.send(r.objects.get("big.bin"), r.peers.get("Alice"));
		FlickHost.runUntil("sending", () -> r.events.stream().anyMatch(e -> e.startsWith("sending Alice")));
		WirePeer fast = WirePeer.connect(server, "peer-A", "Alice");
		// A second connection becomes current while sendingConnection stays on the slow one.
		FlickHost.runUntil("the faster connection is current", () -> server.peers.get(0).connections.size() == 2
				&& server.peers.get(0).currentConnection != server.peers.get(0).sendingConnection);
		FlickHost.run(6000); // a keep-alive round passes while the send is still running

		// Every byte read must be 'b', so a keep-alive zero byte written into the running send on
		// the slow connection would fail this test.
		JSONObject meta = slow.readJson();
		assertEquals(8 * 1024 * 1024, meta.getInt("dl"));
		byte[] got = slow.readBytes(meta.getInt("dl"));
		for (int i = 0; i < got.length; i++) assertEquals("byte " + i, 'b', got[i]);
		r.await("sent big.bin");
		fast.close();
	}

	@Test
	public void sendOneAtATimeAndBroadcastToAll() throws Exception {
		WirePeer alice = WirePeer.connect(server, "peer-A", "Alice");
		WirePeer bob = WirePeer.connect(server, "peer-B", "Bob");
		r.await("peer Alice");
		r.await("peer Bob");
		byte[] big = bytes(4 * 1024 * 1024);
		// The byte array only supplies the length; the object holds 4 MiB of 'b'.
		flick.addObject("big.bin", new String(new char[big.length]).replace('\0', 'b'));
		flick.addObject("second.txt", "second");
		r.await("ready big.bin");
		r.await("ready second.txt");

		flick.send(r.objects.get("big.bin"), r.peers.get("Alice"));
		FlickHost.runUntil("sending", () -> r.events.stream().anyMatch(e -> e.startsWith("sending Alice")));
		// Alice reads nothing yet, so the first send is still running
		flick.send(r.objects.get("second.txt"), r.peers.get("Alice"));
		// Alice reads nothing yet, so the first send is still running and a second send to the
		// same peer fails.
		r.await("send failed second.txt");

		JSONObject meta = alice.readJson();
		assertEquals("big.bin", meta.get("n"));
		assertEquals(r.objects.get("big.bin").getIdentifier(), meta.get("id"));
		assertEquals(big.length, meta.getInt("dl"));
		// An outgoing object carries our identifier as cr, our display name as f, and a width of
		// 300.
		assertEquals(server.ourIdentifier(), meta.get("cr"));
		assertEquals(300, meta.getInt("w"));
		assertEquals(server.getDisplayName(), meta.get("f"));
		byte[] got = alice.readBytes(big.length);
		assertEquals('b', got[got.length - 1]);
		r.await("sent big.bin");
		// The last progress event reads 100%, and then the peer returns to ready.
		r.await("sending Alice 100%");
		r.await("ready Alice");

		// A peer that is still sending its object: that object can't be sent on
		bob.send(new JSONObject().put("id", "half").put("n", "half.txt").put("cr", "peer-B").put("dl", 100), new byte[10]);
		r.await("got half.txt");
		flick.send(r.objects.get("half.txt"), r.peers.get("Alice"));
		r.await("send failed half.txt");

		// A broadcast reaches both connected peers.
		flick.broadcast(r.objects.get("second.txt"));
		FlickHost.run(300);
		assertEquals("second.txt", alice.readJson().get("n"));
		assertEquals("second", new String(alice.readBytes(6), "UTF-8"));
		// Other messages may come first on Bob's connection, so the loop below skips them until
		// second.txt arrives.
		JSONObject toBob = bob.readJson();
		while (!"second.txt".equals(toBob.opt("n"))) toBob = bob.readJson();
		assertEquals("second", new String(bob.readBytes(6), "UTF-8"));
	}
}
