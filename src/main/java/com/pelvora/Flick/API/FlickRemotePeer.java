package com.pelvora.Flick.API;

import java.util.Vector;

/// A remote Flick peer, a connected client who we can send and receive Flick data with.
public class FlickRemotePeer {
	/// Flick-assigned GUID for this peer. Can be used to send objects to this client.
	String identifier;
	
	/// Display name of this peer.
	String name; 
	
	/// A hint as to how this Flick client may be viewed by the user.
	String deviceType;
	
	/// Used internally.
	Vector <FlickRemotePeerListener> listeners = new Vector <FlickRemotePeerListener> ();
	
	/// The current state of the peer. 0 means this peer is ready, 1 means this peer is
	/// currently sending data.
	public static int PEERSTATE_READY = 0;
	/**
	 * The peer's state is taken unchanged from the service, so these values must match the
	 * service's numbering.
	 */
	public static int PEERSTATE_SENDING = 1;
	int state;
	
	/// The percentage of outgoing completion.
	int percent; 
	
	/// Gets this peer's GUID. Useful for sending files to this peer remotely.
	public String getIdentifier() { return identifier; }
	
	/// Gets this peer's name.
	public String getName() { return name; }
	
	/// Gets this peer's device type.
	public String getDeviceType() { return deviceType; }
	
	/// Gets this peer's status state.
	public int getState() { return state; }
	
	/// Gets this peer's transaction progress.
	public int getPercent() { return percent; }
	
	/// Adds a state listener for this peer.
	public void addListener(FlickRemotePeerListener listener) {
		// Listeners are called from the handler on MSG_PEERSTATECHANGE, after state and percent
		// change. Duplicates are allowed and are called twice.
		listeners.add(listener);
	}
	
	/// Removes a state listener for this peer.
	public void removeListener(FlickRemotePeerListener listener) {
		// This removes one occurrence; an absent listener is ignored.
		listeners.remove(listener);
	}
}
