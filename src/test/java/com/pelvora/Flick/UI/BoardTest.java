/*
 * UI tests of MainActivity's board, run after AppStarted has started the service and the activity.
 * Tapping an object view opens a menu, and each item's effect is checked against the intent it
 * starts, the bytes a WirePeer receives, or the server's stored objects. Touch gestures are built
 * by hand with MotionEvent: slow drags, fast throws that bounce back from the board's edges, and
 * two-finger pinches. Each place and width is then checked in the view's layout params, the client
 * object and the server's record.
 */
package com.pelvora.Flick.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvora.Flick.Network.ServerSide;
import com.pelvora.Flick.Network.WirePeer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardTest extends AppStarted {
	@Before
	public void mountStorage() {
		// External storage is mounted so the Save menu item can write into Download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Tests keep this params object and read it again after each gesture.
	 */
	static AbsoluteLayout.LayoutParams place(View view) {
		return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with metaState 0.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	//Taps the object and gives the titles of the menu that opens
	static List<String> tapForMenu(FlickObjectView view) {
		// Down and up at the same point with no moves in between act as a tap.
		touch(view, MotionEvent.ACTION_DOWN, 20, 20);
		touch(view, MotionEvent.ACTION_UP, 20, 20);
		FlickHost.run(50);
		return titles();
	}

	static List<String> titles() {
		// Titles come from the latest AlertDialog's list adapter, each item converted with
		// toString.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
		return titles;
	}

	static void choose(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The index of the title in the latest dialog's list is used both as the position and as
		// the item id.
		int position = titles().indexOf(title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		FlickHost.run(100);
	}

	@Test
	public void menuItemsDoWhatTheySay() throws Exception {
		FlickObjectView note = add("note.txt", "a note");
		FlickObjectView other = add("other.txt", "another");
		// The full menu of an unlocked object, in order.
		assertEquals(List.of("Open", "Save", "Share", "Broadcast", "Autodestruct", "Lock", "Delete", "Delete All"), tapForMenu(note));

		choose("Open");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started activity is a chooser that carries the actual intent in EXTRA_INTENT.
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(note.flickObject.getDataFile()), open.getData());
		// The MIME type matches the .txt name.
		assertEquals("text/plain", open.getType());

		tapForMenu(note);
		choose("Share");
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(note.flickObject.getDataFile()), share.getParcelableExtra(Intent.EXTRA_STREAM));

		WirePeer peer = WirePeer.connect(server, "peer-A", "Alice");
		// Waits until the activity has a current peer, so Broadcast has somewhere to send.
		FlickHost.runUntil("peer", () -> activity.currentPeer != null);
		tapForMenu(note);
		choose("Broadcast");
		assertEquals("note.txt", peer.readJson().get("n"));

		tapForMenu(note);
		choose("Lock");
		// Once locked, the menu shrinks to Open and Unlock.
		assertEquals(List.of("Open", "Unlock"), tapForMenu(note));
		// This menu was only read, so it is dismissed without a choice.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapForMenu(other);
		// Delete All removes the other object, but the locked note survives on the board and on
		// the server.
		choose("Delete All");
		FlickHost.runUntil("other deleted", () -> other.getParent() == null);
		assertEquals(List.of(note), activity.objects);
		assertEquals(1, server.getObjects().size());

		tapForMenu(note);
		choose("Unlock");
		tapForMenu(note);
		choose("Autodestruct");
		assertEquals(List.of("5 Seconds", "10 Seconds", "15 Seconds", "30 Seconds"), titles());
		choose("5 Seconds");
		// Choosing 5 Seconds shows a visible countdown on the view, seen at "3", and then the
		// object is removed.
		FlickHost.runUntil("countdown", () -> note.autodestructTimer.getVisibility() == View.VISIBLE && note.autodestructTimer.getText().toString().equals("3"));
		FlickHost.runUntil("destroyed", () -> note.getParent() == null);
		assertTrue(server.getObjects().isEmpty());

		FlickObjectView kept = add("kept.txt", "keep me");
		tapForMenu(kept);
		choose("Save");
		FlickHost.runUntil("saved", () -> kept.getParent() == null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/kept.txt").exists());

		FlickObjectView gone = add("gone.txt", "bye");
		tapForMenu(gone);
		choose("Delete");
		FlickHost.runUntil("deleted", () -> gone.getParent() == null);
		assertTrue(server.getObjects().isEmpty());
	}

	@Test
	public void dragThrowAndPinch() throws Exception {
		FlickObjectView view = add("photo.jpg", "jpeg");
		AbsoluteLayout.LayoutParams p = place(view);
		// The starting place of the view before any gesture.
		int x = p.x, y = p.y;

		// A slow drag moves it; the place is saved
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// Five moves of (-4, +6) each reach (80, 130), a net drag of (-20, +30).
		for (int i = 1; i <= 5; i++) touch(view, MotionEvent.ACTION_MOVE, 100 - 4 * i, 100 + 6 * i);
		touch(view, MotionEvent.ACTION_UP, 80, 130);
		assertEquals(x - 20, p.x);
		assertEquals(y + 30, p.y);
		FlickHost.run(200);
		// After 200 ms the client object and the server's record both hold the new place.
		assertEquals(x - 20, view.flickObject.getX());
		assertEquals(y + 30, ServerSide.placeAndWidth(server, view.flickObject.getIdentifier())[1]);

		// A throw lands 20 moves ahead, then bounces back in; where it comes to rest is saved
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// A single move of -30 px followed at once by release counts as a throw to the left.
		touch(view, MotionEvent.ACTION_MOVE, 70, 100);
		touch(view, MotionEvent.ACTION_UP, 70, 100);
		FlickHost.run(3000);
		// After 3 s the view rests at x = 10, 10 px in from the board's left edge.
		assertEquals(10, p.x);
		assertEquals(10, view.flickObject.getX());
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 130, 100);
		touch(view, MotionEvent.ACTION_UP, 130, 100);
		FlickHost.run(3000);
		// A throw to the right rests 10 px from the right edge: board width minus view width minus
		// 10.
		assertEquals(activity.board.getWidth() - p.width - 10, p.x);
		assertEquals(p.x, ServerSide.placeAndWidth(server, view.flickObject.getIdentifier())[0]);

		// Pinch out: the width grows and is saved in dp
		int width = p.width;
		pinch(view, 100, 200);
		assertTrue(p.width > width);
		// The height follows the width times the object's ratio, truncated to an int.
		assertEquals((int) (p.width * view.flickObject.getRatio()), p.height);
		float density = activity.getResources().getDisplayMetrics().density;
		FlickHost.run(200);
		// The server stores the width in dp: pixels divided by density, truncated.
		assertEquals((int) (p.width / density), ServerSide.placeAndWidth(server, view.flickObject.getIdentifier())[2]);

		// Locked: neither moves nor resizes
		view.flickObject.setLocked(true);
		int lx = p.x, lw = p.width;
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 200, 200);
		touch(view, MotionEvent.ACTION_UP, 200, 200);
		pinch(view, 100, 300);
		assertEquals(lx, p.x);
		assertEquals(lw, p.width);
	}

	/**
	 * Sends a two-pointer pinch centred on (200, 200), with both pointers on one horizontal line,
	 * spreading from fromSpan to toSpan in 10 moves 20 ms apart. For 100 to 200, the first move
	 * has a span of 110, which puts the pointers at x = 145 and 255.
	 */
	static void pinch(View view, float fromSpan, float toSpan) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		float cx = 200, cy = 200;
		// The first down reports a pointer count of 1, so only the first entry of props and coords
		// is used.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords(cx - fromSpan / 2, cx + fromSpan / 2, cy), 0, 0, 1, 1, 0, 0, 0, 0));
		// POINTER_DOWN with index 1 shifted into the action bits adds the second pointer.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords(cx - fromSpan / 2, cx + fromSpan / 2, cy), 0, 0, 1, 1, 0, 0, 0, 0));
		for (int i = 1; i <= 10; i++) {
			float span = fromSpan + (toSpan - fromSpan) * i / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, props, coords(cx - span / 2, cx + span / 2, cy), 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The second pointer lifts first, then the final UP ends the gesture with one pointer.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords(cx - toSpan / 2, cx + toSpan / 2, cy), 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 260, MotionEvent.ACTION_UP, 1, props, coords(cx - toSpan / 2, cx + toSpan / 2, cy), 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Builds two pointers at x0 and x1 on the same y, each with pressure and size 1.
	 */
	static MotionEvent.PointerCoords[] coords(float x0, float x1, float y) {
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
		a.x = x0;
		a.y = y;
		b.x = x1;
		b.y = y;
		a.pressure = b.pressure = 1;
		a.size = b.size = 1;
		return new MotionEvent.PointerCoords[] { a, b };
	}
}
