package com.pelvora.Flick.API;

/// Interface class used by classes to track Flick service state. Classes with a Flick object
/// property can register for these callbacks.
public interface FlickListener {
	/// Flick service connected, so interface commands can be issued.
	void flickServiceConnected(Flick flick);
	
	/// Flick service disconnected, so interface commands are no longer inbound.
	void flickServiceDisconnected(Flick flick);
	
	/// A peer connected.
	void flickServicePeerConnected(Flick flick, FlickRemotePeer peer);
	
	/// A peer disconnected. This peer is no longer available on the network.
	void flickServicePeerDisconnected(Flick flick, FlickRemotePeer peer);
	
	/// A new object was received from the local Flick service process.
	void flickServiceGotObject(Flick flick, FlickRemoteObject obj);
	
	/// A locally created object was sent to another client successfully. The sending operation
	/// is complete.
	void flickServiceObjectSendCompleted(Flick flick, FlickRemoteObject obj);
	
	/// A locally created object failed to send to another client.
	void flickServiceObjectSendFailed(Flick flick, FlickRemoteObject obj);
	
	/// An object was deleted.
	void flickServiceObjectDeleted(Flick flick, FlickRemoteObject obj);
	
	/// Ad-hoc network state changed.
	void flickServiceAdhocStateChanged(Flick flick, boolean isActive, String name, String password);
}
