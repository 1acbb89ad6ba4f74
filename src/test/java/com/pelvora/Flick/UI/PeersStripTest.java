/*
 * Drives the peers strip and the flick gesture with simulated peers connected to the in-process
 * server. Peers join the strip in connection order and the first becomes current. The others are
 * dimmed to 0.4 alpha, a touch makes a peer current, and a closed connection removes its view. A
 * flicked object is sent to the current peer, whose label reads Sending and then Connected, and is
 * then removed from the board and the server. With no peer, or with keepAfterFlicking set, the
 * object returns to the board centre.
 */
package com.pelvora.Flick.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;

import com.pelvora.Flick.Network.WirePeer;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeersStripTest extends AppStarted {
	static String label(FlickPeerView peer) {
		// The text of the peer's state label, used to follow a transfer's progress.
		return peer.stateLbl.getText().toString();
	}

	//A drag upwards and a little to the right, fast enough to be a flick
	static void flickUp(FlickObjectView view) {
		// The finger rises 100 pixels in 30 ms. All four events share one downTime, so they form a
		// single gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 600, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 320, 560, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 340, 500, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 340, 500, 0));
	}

	@After
	public void stopService() {
		FlickHost.stopService();
	}

	@Test
	public void peersJoinTheStripAndTouchPicksTheCurrentOne() throws Exception {
		WirePeer alice = WirePeer.connect(server, "peer-A", "Alice");
		FlickHost.runUntil("Alice", () -> activity.peers.size() == 1);
		WirePeer.connect(server, "peer-B", "Bob");
		FlickHost.runUntil("Bob", () -> activity.peers.size() == 2);
		FlickPeerView a = activity.peers.get(0), b = activity.peers.get(1);
		assertEquals(a, activity.currentPeer);
		// The current peer is drawn at full alpha and the others at 0.4.
		assertEquals(0.4f, b.getAlpha(), 0);

		long t = SystemClock.uptimeMillis();
		// A DOWN alone is enough to select a peer, so no UP is sent.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(b, activity.currentPeer);
		assertEquals(1f, b.getAlpha(), 0);
		assertEquals(0.4f, a.getAlpha(), 0);

		// Closing the peer's connection removes it from the list and its view from the strip.
		alice.close();
		FlickHost.runUntil("Alice gone", () -> activity.peers.size() == 1);
		assertEquals(-1, activity.peersStrip.indexOfChild(a));
	}

	@Test
	public void flickedObjectGoesToTheCurrentPeerThenLeavesTheBoard() throws Exception {
		WirePeer alice = WirePeer.connect(server, "peer-A", "Alice");
		FlickHost.runUntil("Alice", () -> activity.currentPeer != null);
		// The 4 MiB body makes the transfer long enough for the label poll below to catch it in
		// progress.
		FlickObjectView view = add("big.bin", new String(new char[4 * 1024 * 1024]).replace('\0', 'x'));

		flickUp(view);
		FlickHost.runUntil("Sending", () -> label(activity.currentPeer).startsWith("Sending "));
		// The peer reads the metadata and then exactly dl bytes. Draining the data lets the sender
		// finish, after which the label returns to Connected.
		JSONObject meta = alice.readJson();
		assertEquals("big.bin", meta.get("n"));
		alice.readBytes(meta.getInt("dl"));
		FlickHost.runUntil("Connected", () -> label(activity.currentPeer).equals("Connected"));
		FlickHost.runUntil("removed", () -> !activity.objects.contains(view) && view.getParent() == null);
		// Without keepAfterFlicking, the object is deleted from the server as well as the board.
		assertTrue(server.getObjects().isEmpty());
	}

	@Test
	public void objectDropsBackWhenKeptOrWhenNoPeer() throws Exception {
		FlickObjectView lonely = add("lonely.txt", "no one to send to");
		flickUp(lonely);
		// Waits out the drop-back. The object ends centred, with its top-left corner at half the
		// board's size minus half its own.
		FlickHost.run(1500);
		AbsoluteLayout.LayoutParams lps = (AbsoluteLayout.LayoutParams) lonely.getLayoutParams();
		assertEquals(activity.board.getWidth() / 2 - lps.width / 2, lps.x);
		assertEquals(activity.board.getHeight() / 2 - lps.height / 2, lps.y);

		// Dragged slowly above the line and let go: it tries to send once, then drops back
		int up = lps.y + 60;
		// Moving the finger up by y + 60 carries the object's top from y to about -60, above the
		// line. The final 5-pixel move keeps the release slow, so it is not a flick.
		BoardTest.touch(lonely, MotionEvent.ACTION_DOWN, 300, 600);
		BoardTest.touch(lonely, MotionEvent.ACTION_MOVE, 300, 600 - up);
		BoardTest.touch(lonely, MotionEvent.ACTION_MOVE, 300, 605 - up);
		BoardTest.touch(lonely, MotionEvent.ACTION_UP, 300, 605 - up);
		FlickHost.run(1500);
		assertEquals(activity.board.getHeight() / 2 - lps.height / 2, lps.y);

		// With keepAfterFlicking at 1 the object is still sent, but it stays on the board and the
		// server and returns to centre.
		activity.getSharedPreferences("prefs", 0).edit().putInt("keepAfterFlicking", 1).commit();
		WirePeer alice = WirePeer.connect(server, "peer-A", "Alice");
		FlickHost.runUntil("Alice", () -> activity.currentPeer != null);
		flickUp(lonely);
		FlickHost.run(300);
		// Only the metadata is read here. The 2500 ms run that follows covers the return to
		// centre.
		assertEquals("lonely.txt", alice.readJson().get("n"));
		FlickHost.run(2500);
		assertEquals(activity.board, lonely.getParent());
		assertEquals(activity.board.getWidth() / 2 - lps.width / 2, lps.x);
		assertEquals(activity.board.getHeight() / 2 - lps.height / 2, lps.y);
		assertEquals(1, server.getObjects().size());
	}
}
