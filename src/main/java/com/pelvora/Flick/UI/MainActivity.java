/*
 * Builds the launcher screen and keeps its views in step with the Flick client's callbacks.
 * onCreate lays out a fixed-height peer strip above a board that takes the rest of the height,
 * creates the client, registers this activity as its listener, and then treats the launching
 * intent as a possible share. Each object event adds one view to the board and to objects, and
 * later object events find that view again through findView by identifier. Peer events keep peers
 * and the strip in step, and they keep currentPeer either null or pointing at a member of peers.
 */
package com.pelvora.Flick.UI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickListener;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.API.FlickRemotePeer;
import com.pelvora.Flick.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher screen: a strip of peers above the blackboard. Each object the service reports gets
 * one view on the board, each connected peer one view in the strip.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity implements FlickListener{
	//The API client bound to the Flick service
	Flick flick = null;
	
	//The peer that flicked objects go to
	FlickPeerView currentPeer = null;
	
	//Views on the board and in the strip
	ArrayList<FlickObjectView> objects = new ArrayList<FlickObjectView>();
	/**
	 * Holds the same views as peersStrip, in the same order, because every add and every remove
	 * touches both; the disconnect handler relies on this when it falls back to the first peer.
	 */
	ArrayList<FlickPeerView> peers = new ArrayList<FlickPeerView>();
	AbsoluteLayout board = null;
	LinearLayout peersStrip = null;
	
	//The object whose context menu is open
	FlickObjectView menuObject = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		setContentView(view);
		
		//Create the peers strip
		HorizontalScrollView scroller = new HorizontalScrollView(this);
		peersStrip = new LinearLayout(this);
		peersStrip.setOrientation(LinearLayout.HORIZONTAL);
		scroller.addView(peersStrip);
		// The strip is 60dp high; at a density of 2.0 that is 120 pixels.
		view.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(60 * density)));
		
		//Create the blackboard
		board = new AbsoluteLayout(this);
		board.setBackgroundResource(R.drawable.background);
		// A height of 0 with a weight of 1 gives the board all the height the strip leaves.
		view.addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		
		flick = new Flick(this);
		flick.addListener(this);
		
		//First run: ask for a display name
		if(!getSharedPreferences("prefs", MODE_PRIVATE).contains("displayName"))
			startActivity(new Intent(this, WelcomeActivity.class));
		
		// A share that starts the activity arrives here, and one that comes while the activity
		// runs arrives through onNewIntent.
		importShared(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		importShared(intent);
	}
	
	//A file shared to us becomes an object
	void importShared(Intent intent) {
		// Only ACTION_SEND with a stream Uri is imported; a null intent, any other action or a
		// missing stream does nothing.
		if(intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if(uri != null) flick.importUri(uri);
	}
	
	@Override
	protected void onDestroy() {
		flick.unbind(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_settings){
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because flickServiceGotObject is the only place here that calls
		// registerForContextMenu, and it passes object views.
		menuObject = (FlickObjectView)v;
		menuObject.createMenu(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items that open a submenu are left to the system, and the chosen item's title is what
		// tells the view which action to take.
		if(menuObject == null || item.hasSubMenu()) return false;
		menuObject.menuItemSelected(item.getTitle().toString());
		return true;
	}
	
	//Makes this peer the one objects are flicked to; the others are dimmed
	public void setCurrentPeer(FlickPeerView peer) {
		currentPeer = peer;
		// Every peer view learns whether it is the current one, so passing null dims them all.
		for(FlickPeerView p : peers) p.setCurrent(p == peer);
	}
	
	FlickObjectView findView(FlickRemoteObject obj) {
		// Views are matched by identifier string, so a different FlickRemoteObject instance for
		// the same object still finds its view.
		for(FlickObjectView v : objects)
			if(v.flickObject.getIdentifier().equals(obj.getIdentifier())) return v;
		return null;
	}
	
	//Flick events
	@Override
	public void flickServiceConnected(Flick flick) { }
	
	@Override
	public void flickServiceDisconnected(Flick flick) { }
	
	@Override
	public void flickServicePeerConnected(Flick flick, FlickRemotePeer peer) {
		float density = getResources().getDisplayMetrics().density;
		FlickPeerView view = new FlickPeerView(this, peer);
		peers.add(view);
		// Each peer view is 200dp wide; at a density of 2.0 that is 400 pixels.
		peersStrip.addView(view, new LinearLayout.LayoutParams((int)(200 * density), LinearLayout.LayoutParams.MATCH_PARENT));
		// The first peer becomes current; later ones join dimmed.
		if(currentPeer == null) setCurrentPeer(view);
		else view.setCurrent(false);
	}
	
	@Override
	public void flickServicePeerDisconnected(Flick flick, FlickRemotePeer peer) {
		for(FlickPeerView view : peers){
			// Peers are matched by reference, unlike objects, which are matched by identifier.
			if(view.flickPeer != peer) continue;
			// The remove inside the for-each is safe only because return follows at once;
			// advancing the iterator after it would throw ConcurrentModificationException.
			peers.remove(view);
			peersStrip.removeView(view);
			// When the current peer leaves, the first remaining peer takes over, or none when the
			// strip is now empty.
			if(currentPeer == view) setCurrentPeer(peers.isEmpty() ? null : peers.get(0));
			return;
		}
	}
	
	@Override
	public void flickServiceGotObject(Flick flick, FlickRemoteObject obj) {
		//The name picks the kind of view
		String name = obj.getName().toLowerCase(Locale.ENGLISH);
		FlickObjectView view;
		if(name.endsWith(".xo")) view = new FlickXOGameObjectView(this, obj);
		else if(name.endsWith(".payment")) view = new FlickPaymentObjectView(this, obj);
		else view = new FlickObjectView(this, obj);
		
		// The view is placed at the object's x and y with a width and height of 0, and it is
		// attached before init, updateFrame and present run in that order.
		board.addView(view, new AbsoluteLayout.LayoutParams(0, 0, obj.getX(), obj.getY()));
		objects.add(view);
		view.init();
		view.updateFrame();
		view.present();
		registerForContextMenu(view);
	}
	
	@Override
	public void flickServiceObjectSendCompleted(Flick flick, FlickRemoteObject obj) {
		FlickObjectView view = findView(obj);
		if(view != null) view.sendComplete();
	}
	
	@Override
	public void flickServiceObjectSendFailed(Flick flick, FlickRemoteObject obj) {
		FlickObjectView view = findView(obj);
		if(view != null) view.sendFailed();
	}
	
	@Override
	public void flickServiceObjectDeleted(Flick flick, FlickRemoteObject obj) {
		FlickObjectView view = findView(obj);
		if(view == null) return;
		// Taking the view out of the list before delete() means later events for this identifier
		// no longer find it.
		objects.remove(view);
		view.delete();
	}
	
	@Override
	public void flickServiceAdhocStateChanged(Flick flick, boolean isActive, String name, String password) { }
}
