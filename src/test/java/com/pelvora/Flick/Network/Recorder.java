/*
 * Implements the client, object and peer listener interfaces and turns each callback into a short
 * string in events, while keeping the latest object and peer seen under each name. It adds itself
 * as a listener to every peer and object it is told about, so their state changes also arrive
 * here. Tests block on these strings with await. Because the maps are keyed by name, a later
 * object or peer with the same name replaces the earlier one.
 */
package com.pelvora.Flick.Network;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickListener;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.API.FlickRemoteObjectListener;
import com.pelvora.Flick.API.FlickRemotePeer;
import com.pelvora.Flick.API.FlickRemotePeerListener;
import com.pelvora.Flick.UI.FlickHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Records what a Flick client is told, by object name and peer name. */
class Recorder implements FlickListener, FlickRemoteObjectListener, FlickRemotePeerListener {
	/**
	 * Events in arrival order. Recorder never clears this list; tests clear it themselves when
	 * they reuse a name.
	 */
	final List<String> events = new ArrayList<String>();
	final Map<String, FlickRemoteObject> objects = new LinkedHashMap<String, FlickRemoteObject>();
	final Map<String, FlickRemotePeer> peers = new LinkedHashMap<String, FlickRemotePeer>();

	/**
	 * Runs FlickHost until the exact string is in events, and puts the list into the wait's
	 * description. An event recorded earlier satisfies the wait at once.
	 */
	void await(String event) {
		FlickHost.runUntil(event + " in " + events, () -> events.contains(event));
	}

	public void flickServiceConnected(Flick flick) { events.add("connected"); }
	public void flickServiceDisconnected(Flick flick) { events.add("disconnected"); }
	public void flickServicePeerConnected(Flick flick, FlickRemotePeer peer) {
		peers.put(peer.getName(), peer);
		peer.addListener(this);
		events.add("peer " + peer.getName());
	}
	public void flickServicePeerDisconnected(Flick flick, FlickRemotePeer peer) {
		peers.remove(peer.getName());
		events.add("peer gone " + peer.getName());
	}
	public void flickServiceGotObject(Flick flick, FlickRemoteObject obj) {
		objects.put(obj.getName(), obj);
		obj.addListener(this);
		events.add("got " + obj.getName());
	}
	public void flickServiceObjectSendCompleted(Flick flick, FlickRemoteObject obj) { events.add("sent " + obj.getName()); }
	public void flickServiceObjectSendFailed(Flick flick, FlickRemoteObject obj) { events.add("send failed " + obj.getName()); }
	public void flickServiceObjectDeleted(Flick flick, FlickRemoteObject obj) {
		objects.remove(obj.getName());
		events.add("deleted " + obj.getName());
	}
	public void flickServiceAdhocStateChanged(Flick flick, boolean isActive, String name, String password) { events.add("adhoc"); }
	public void flickObjectStateChanged(FlickRemoteObject obj) {
		// Only the transition into the ready state is recorded; other object states add nothing.
		if (obj.getState() == FlickRemoteObject.OBJSTATE_READY) events.add("ready " + obj.getName());
	}
	public void flickObjectAutodestructChanged(FlickRemoteObject obj) { events.add("autodestruct " + obj.getName() + " " + obj.getAutodestruct()); }
	public void flickPeerStateChanged(FlickRemotePeer peer) {
		// A sending peer is recorded with its percentage, for example "sending Alice 100%", and
		// any other state as "ready <name>".
		events.add(peer.getState() == FlickRemotePeer.PEERSTATE_SENDING ? "sending " + peer.getName() + " " + peer.getPercent() + "%" : "ready " + peer.getName());
	}
}
