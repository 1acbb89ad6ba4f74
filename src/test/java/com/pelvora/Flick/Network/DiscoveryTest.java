/*
 * Tests peer discovery through FDP, a line-based text protocol over UDP multicast, and through
 * mDNS via JmDNS, both of which lead FlickServer to connect to peers. The first two tests use real
 * sockets, on the FDP multicast group and on loopback. WirePeer plays the remote Flick peer, and a
 * Recorder on a Flick client waits for the "peer" events. The later tests feed packets straight
 * into FDPServiceBrowser and FDPService to check field parsing, matching, update ordering and
 * expiry, and they check which connection FlickPeer chooses by metric. @After stops the service
 * after each test.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.UI.FlickHost;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Records each browser callback as "event serviceID" in arrival order, so that a test can
	 * compare the whole sequence.
	 */
	static class Heard implements FDPServiceBrowser.FDPServiceBrowserListener {
		final List<String> events = new ArrayList<String>();
		public void onServiceAdded(FDPServiceBrowser b, FDPService s) { events.add("added " + s.serviceID); }
		public void onServiceUpdated(FDPServiceBrowser b, FDPService s) { events.add("updated " + s.serviceID); }
		public void onServicePing(FDPServiceBrowser b, FDPService s) { events.add("ping " + s.serviceID); }
		public void onServiceRemoved(FDPServiceBrowser b, FDPService s) { events.add("removed " + s.serviceID); }
	}

	/**
	 * Sends the text as UTF-8 to the FDP group address and port, where both the service under test
	 * and the test's socket listen.
	 */
	static void multicast(MulticastSocket socket, String packet) throws Exception {
		byte[] bytes = packet.getBytes("UTF-8");
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(FDPService.FDP_MULTICAST_IPv4), FDPService.FDP_MULTICAST_PORT));
	}

	//The next packet that starts with this prefix
	static String receive(MulticastSocket socket, String prefix) throws Exception {
		// Packets not starting with the prefix, such as this socket's own looped-back multicasts,
		// are skipped; with no match the call blocks until the socket timeout throws.
		byte[] buf = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.receive(p);
			String packet = new String(p.getData(), 0, p.getLength(), "UTF-8");
			if (packet.startsWith(prefix)) return packet;
		}
	}

	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void fdpAnswersSearchesAndConnectsToAdvertisedServices() throws Exception {
		FlickServer server = FlickHost.startService();
		Recorder r = new Recorder();
		new Flick(RuntimeEnvironment.getApplication()).addListener(r);
		// The socket is created unbound and given reuse-address before binding, so that it can
		// share the FDP port with the service's socket in the same process.
		MulticastSocket socket = new MulticastSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(FDPService.FDP_MULTICAST_PORT));
		socket.joinGroup(InetAddress.getByName(FDPService.FDP_MULTICAST_IPv4));
		// A 10 s timeout turns a missing answer into a SocketTimeoutException instead of a hang.
		socket.setSoTimeout(10000);

		multicast(socket, "FDP-SEARCH *\nfdp.type: tcp/flick-service");
		// A search for any ID with a matching fdp.type must draw the server's own FDP-REGISTER,
		// whose fdp.port is the listening port that WirePeer.port reports.
		HashMap<String, String> fields = FDPService.fieldsFromPacket(receive(socket, "FDP-REGISTER " + server.ourIdentifier() + "\n"));
		assertEquals("" + WirePeer.port(server), fields.get("fdp.port"));
		assertEquals("tcp/flick-service", fields.get("fdp.type"));

		// A service given no id, stopped and published again at once, answers under an id that
		// keeps its packets whole
		FDPService other = new FDPService();
		other.serviceFields.put("fdp.type", "tcp/other");
		other.publish(server);
		other.stop();
		other.publish(server);
		// The wait lets the publish announcements arrive, and the 300 ms drain loop then discards
		// them, so the next receive sees only the answer to the new search.
		Thread.sleep(500);
		socket.setSoTimeout(300);
		try {
			while (true) receive(socket, ""); // what came before the search
		} catch (java.net.SocketTimeoutException e) {}
		socket.setSoTimeout(10000);
		multicast(socket, "FDP-SEARCH *\nfdp.type: tcp/other");
		// The answer is exactly the ID line plus the one field that was set, with no other lines.
		assertEquals("FDP-REGISTER " + other.serviceID + "\nfdp.type: tcp/other", receive(socket, "FDP-REGISTER "));
		// The generated ID is 16 characters, each a digit or a lowercase letter.
		assertTrue(other.serviceID.matches("[0-9a-z]{16}"));
		other.stop();

		ServerSocket ss = new ServerSocket(0, 5, LOOPBACK);
		// Advertising a flick service at a loopback port makes the server connect out to it;
		// WirePeer.accept plays the remote side, and the server's handshake carries its
		// identifier.
		multicast(socket, "FDP-REGISTER fred\nfdp.type: tcp/flick-service\nfdp.port: " + ss.getLocalPort() + "\nfdp.host: 127.0.0.1");
		WirePeer fred = WirePeer.accept(ss, "peer-F", "Fred");
		assertEquals(server.ourIdentifier(), fred.theirHandshake.get("identifier"));
		r.await("peer Fred");

		// Once the service stops, a service heard later gets no connection
		FlickHost.stopService();
		Thread.sleep(200); // the browser's receive thread, woken by the close, ends
		ServerSocket late = new ServerSocket(0, 5, LOOPBACK);
		// If no connection comes within 1.5 s, accept throws SocketTimeoutException, which is the
		// passing case.
		late.setSoTimeout(1500);
		multicast(socket, "FDP-REGISTER gina\nfdp.type: tcp/flick-service\nfdp.port: " + late.getLocalPort() + "\nfdp.host: 127.0.0.1");
		try {
			late.accept();
			fail("connected after the service stopped");
		} catch (java.net.SocketTimeoutException e) {}
		socket.close();
	}

	@Test
	public void mdnsRegistersAcceptsConnectsAndRebuildsOnNetworkChange() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FlickServer server = FlickHost.startService();
		Recorder r = new Recorder();
		new Flick(app).addListener(r);
		LocalNetworkConnectionSource source = null;
		for (FlickConnectionSource s : server.connectionSources)
			if (s instanceof LocalNetworkConnectionSource) source = (LocalNetworkConnectionSource) s;
		// A separate JmDNS instance on loopback plays another device on the network.
		JmDNS jmdns = JmDNS.create(LOOPBACK, "test");

		ServiceInfo ours = null;
		// Up to 20 one-second listings look for the entry whose name starts with FlickService and
		// whose port is the local source's listening socket, skipping any other entries.
		for (int i = 0; i < 20 && ours == null; i++)
			for (ServiceInfo info : jmdns.list("_flicksvc._tcp.local.", 1000))
				if (info.getName().startsWith("FlickService") && info.getPort() == source.ssock.getLocalPort()) ours = info;
		// Connecting to that port and handshaking as Lena shows that the source accepts incoming
		// peers.
		new WirePeer(new java.net.Socket(LOOPBACK, ours.getPort())).handshake("peer-L", "Lena");
		r.await("peer Lena");

		ServerSocket ss = new ServerSocket(0, 5, LOOPBACK);
		// Registering Mo over mDNS should make the server connect out to ss, where WirePeer.accept
		// answers as Mo.
		jmdns.registerService(ServiceInfo.create("_flicksvc._tcp.local.", "Mo", ss.getLocalPort(), ""));
		WirePeer.accept(ss, "peer-M", "Mo");
		r.await("peer Mo");

		final ServerSocket old = source.ssock;
		// A connectivity broadcast should make the source close its old listener and open a new
		// one; the condition waits for all three signs.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// source is assigned inside the loop, so it is not effectively final; the lambda needs
		// this final copy.
		final LocalNetworkConnectionSource src = source;
		FlickHost.runUntil("a new listener", () -> old.isClosed() && src.ssock != old && !src.ssock.isClosed());
		jmdns.close();
	}

	@Test
	public void browserMatchingUpdatesRemovalAndExpiry() throws Exception {
		FDPServiceBrowser browser = new FDPServiceBrowser();
		Heard heard = new Heard();
		browser.setListener(heard);
		browser.searchServiceFields.put("fdp.type", "tcp/flick-service");
		InetSocketAddress a1 = new InetSocketAddress("127.0.0.5", 1), a2 = new InetSocketAddress("127.0.0.6", 1);

		// A packet whose fdp.type differs from the browser's search fields produces no event.
		browser.onRegisterPacket("FDP-REGISTER other\nfdp.type: tcp/other", a1);
		// Keys match regardless of case and spaces around the colon, so "FDP.Type :" matches; a
		// new service gives added and then ping.
		browser.onRegisterPacket("FDP-REGISTER s1\nFDP.Type : tcp/flick-service\nfdp.update: 3\nfdp.expires: 1", a1);
		assertEquals(List.of("added s1", "ping s1"), heard.events);
		FDPService s1 = browser.services.get(0);
		// With no fdp.host field, the address recorded is the packet's sender.
		assertEquals(List.of(a1.getAddress()), s1.getAddresses());

		heard.events.clear();
		// The same update number again gives only a ping.
		browser.onRegisterPacket("FDP-REGISTER s1\nfdp.type: tcp/flick-service\nfdp.update: 3\nfdp.expires: 1", a1);
		assertEquals(List.of("ping s1"), heard.events);
		// An older update number (2 against 3) leaves the fields at 3, but the new sender address
		// is still added, giving two addresses and an updated event before the ping.
		browser.onRegisterPacket("FDP-REGISTER s1\nfdp.type: tcp/flick-service\nfdp.update: 2\nfdp.expires: 1", a2);
		assertEquals("3", s1.getServiceField("fdp.update"));
		assertEquals(2, s1.getAddresses().size());
		// A newer update number (4) brings updated and ping again, and the space-separated
		// fdp.host list replaces the addresses.
		browser.onRegisterPacket("FDP-REGISTER s1\nfdp.type: tcp/flick-service\nfdp.update: 4\nfdp.expires: 1\nfdp.host: 127.0.0.7 127.0.0.8", a1);
		assertEquals(List.of("ping s1", "updated s1", "ping s1", "updated s1", "ping s1"), heard.events);
		assertEquals(List.of(InetAddress.getByName("127.0.0.7"), InetAddress.getByName("127.0.0.8")), s1.getAddresses());

		// A service heard again within fdp.expires stays; one that goes quiet expires
		Thread.sleep(700);
		// Hearing s1 again at about 0.7 s restarts its 1 s expiry; s2 is sent with no fdp.expires.
		browser.onRegisterPacket("FDP-REGISTER s1\nfdp.type: tcp/flick-service\nfdp.update: 4\nfdp.expires: 1", a1);
		browser.onRegisterPacket("FDP-REGISTER s2\nfdp.type: tcp/flick-service", a1);
		Thread.sleep(700);
		// At about 1.4 s, s1 was last heard 0.7 s ago, within its 1 s, so both services stay; at
		// about 1.8 s it has been 1.1 s, so s1 expires while s2 is kept.
		browser.checkExpiries();
		assertEquals(2, browser.services.size());
		Thread.sleep(400);
		browser.checkExpiries();
		assertEquals(1, browser.services.size());
		assertTrue(heard.events.contains("removed s1"));

		// Removing an unknown ID changes nothing, and removing s2 empties the list and reports the
		// removal last.
		browser.onRemovePacket("FDP-REMOVE nobody", a1);
		browser.onRemovePacket("FDP-REMOVE s2", a1);
		assertTrue(browser.services.isEmpty());
		assertEquals("removed s2", heard.events.get(heard.events.size() - 1));

		// Once searchServiceID is set, a register from any other ID is ignored even when its
		// fields match.
		browser.searchServiceID = "s9";
		browser.onRegisterPacket("FDP-REGISTER s3\nfdp.type: tcp/flick-service", a1);
		assertTrue(browser.services.isEmpty());
	}

	@Test
	public void serviceAnswersOnlyMatchingSearches() {
		// The one-element array lets the anonymous subclass count answers from inside its method.
		final int[] answers = { 0 };
		FDPService service = new FDPService() {
			@Override
			void sendAdvertisement() { answers[0]++; }
		};
		service.serviceID = "me";
		service.serviceFields.put("fdp.type", "tcp/flick-service");
		service.serviceFields.put("name", "Phone");
		// Of these five searches, only the wildcard with no fields and the exact ID with matching
		// fields get answers; another ID, a different type and an unknown field each get none,
		// making 2.
		service.onSearchPacket("FDP-SEARCH *", null);
		service.onSearchPacket("FDP-SEARCH me\nfdp.type: tcp/flick-service\nname: Phone", null);
		service.onSearchPacket("FDP-SEARCH someone-else", null);
		service.onSearchPacket("FDP-SEARCH *\nfdp.type: tcp/other", null);
		service.onSearchPacket("FDP-SEARCH *\ncolour: blue", null);
		assertEquals(2, answers[0]);
	}

	@Test
	public void packetFieldsAndConnectionMetrics() throws Exception {
		// Keys are trimmed and lowercased, values are trimmed and split only at the first colon,
		// lines without a colon (the header included) are dropped, and a repeated key keeps its
		// last value, so "name" is "c" and there are 2 entries.
		HashMap<String, String> f = FDPService.fieldsFromPacket("FDP-REGISTER x\n Name : a:b \nno colon here\nname: c\nfdp.port: 80");
		assertEquals("c", f.get("name"));
		assertEquals("80", f.get("fdp.port"));
		assertEquals(2, f.size());
		assertEquals("a:b", FDPService.fieldsFromPacket("k:  a:b ").get("k"));
		// A missing field reads as 0.
		assertEquals(0, new FDPService().getServiceFieldAsInt("fdp.port"));

		FlickPeer peer = new FlickPeer();
		// Null sockets are enough here, because only the metric and the peer's choice among
		// connections are exercised.
		FlickPeerConnection slow = new FlickPeerConnection((java.net.Socket) null), fast = new FlickPeerConnection((java.net.Socket) null),
				alsoFast = new FlickPeerConnection((java.net.Socket) null);
		slow.metric = 30;
		fast.metric = 10;
		alsoFast.metric = 10;
		peer.addConnection(slow);
		// The first connection becomes current; a lower metric (10 against 30) replaces it, and a
		// tie keeps the one already current, so fast stays rather than alsoFast.
		assertEquals(slow, peer.currentConnection);
		peer.addConnection(fast);
		peer.addConnection(alsoFast);
		assertEquals(fast, peer.currentConnection);
		// The test cancels the peer's ping timer here, and the connections added are still listed
		// afterwards.
		peer.pingTimer.cancel();
		assertFalse(peer.connections.isEmpty());
	}
}
