/*
 * Receives a peer after the Flick message handler updates its percent and state.
 */
package com.pelvora.Flick.API;

public interface FlickRemotePeerListener {
	void flickPeerStateChanged(FlickRemotePeer peer);
}
