package com.pelvora.Flick.API;

/// Listener interface for Remote Object events. Occurs because a Flick object changed state.
public interface FlickRemoteObjectListener {
	/**
	 * This fires after state, progress and size are already updated.
	 */
	void flickObjectStateChanged(FlickRemoteObject obj);
	/**
	 * This fires after the autodestruct minutes are already updated.
	 */
	void flickObjectAutodestructChanged(FlickRemoteObject obj);
}
