package com.pelvora.Flick.API;

import java.io.File;
import java.util.Vector;

/// A Flick object, enumerated through the interface. This object represents data which may be present
/// in the filesystem. The Save operation is used to save data out of the Flick application's
/// data workspace.
public class FlickRemoteObject {
	/// Flick-assigned GUID for this object. This uniquely identifies the object.
	String identifier; 
	
	/// Local filename for the object as a file.
	String name; 
	
	/// Indicates the last client we received this object from.
	String flickedFrom; 
	
	/// The creator of this object. Client who created this object.
	String creator; 
	
	/// Flag that indicates if the object was created by us or not.
	boolean createdByUs;
	
	/// The image ratio if this object is an image. Used to proportionally resize the image
	/// when showing it on the blackboard.
	float ratio; 
	
	/// Object states. OBJSTATE_RECEIVING means the object is being received,
	/// OBJSTATE_INCOMPLETE means that the object is yet to be received, and
	/// OBJSTATE_READY means that the object is ready to be displayed.
	public static int OBJSTATE_RECEIVING = 0x0;
	/**
	 * state is copied unchanged from the service's data. Comparisons against these values only
	 * hold while they match the service's numbering.
	 */
	public static int OBJSTATE_INCOMPLETE = 0x1; 
	/**
	 * These fields are not final, so code reads whatever value they hold at the time of use.
	 */
	public static int OBJSTATE_READY = 0x2;
	
	/// The current object state.
	int state;
	
	/// The current capture progress for this object.
	int progress; 
	
	/// The total filesize which must be captured, for an Incomplete object, in order to traverse
	/// to the Ready state.
	int total; 
	
	/// Time, in minutes, after which this object should be automatically removed from the
	/// user's blackboard. -1 means that this object is set to be non-autodestruct. 
	int autodestruct = -1;
	
	/// The filesystem location where this data object's associated resources may be found.
	File datafile;
	
	/// The visual width for this object on the user's blackboard.
	int width;
	
	/// The object's position on the blackboard; -1 when not set.
	int posX = -1; int posY = -1;
	
	/// Indicates that the user does not wish to drag this object around on the blackboard.
	boolean locked = false;
	
	/// An internal reference to the API class that talks with the Flick process on our behalf.
	Flick flick;
	
	/// Used internally.
	Vector <FlickRemoteObjectListener> listeners = new Vector <FlickRemoteObjectListener> ();
	
	/// Locks or unlocks this object.
	public void setLocked(boolean b) { flick.setObjectLocked(this, b); }
	
	/// Determines if this object is currently locked in place.
	public boolean isLocked() { return locked; }
	
	/// Sets the X and Y position of this object.
	public void setPosition(int x, int y) { flick.setObjectPosition(this, x, y); }
	
	/// Sets an autodestruct specifier for this object. The autodestruct specifier is a value, in
	/// minutes, before this object should be deleted.
	public void setAutodestruct(int destruct) { flick.setObjectAutodestruct(this, destruct); }

	/// Gets the autodestruct specifier for this object. The autodestruct specifier is a value, in
	/// minutes, before this object should be deleted.
	public int getAutodestruct() { return autodestruct; }

	/// Gets the X position for this object on the user's blackboard.
	public int getX() { return posX; }
	
	/// Gets the Y position for this object on the user's blackboard.
	public int getY() { return posY; }
	
	/// Gets this object's GUID. This can be used to query the object from the Flick service's
	/// interface.
	public String getIdentifier() { return identifier; }

	/// Gets this object's name.
	public String getName() { return name; }

	/// Gets the client that flicked this object.
	public String getFlickedFrom() { return flickedFrom; }
	
	/// Gets the creator of this Object.
	public String getCreator() { return creator; }
	
	/// Determines whether this is our object or not.
	public boolean isCreatedByUs() { return createdByUs; }
	
	/// Gets the aspect ratio of the image file, if this object is an image.
	public float getRatio() { return ratio; }
	
	/// Sets the aspect ratio of the image file. Provided solely for the purposes of resizing
	/// a file on the user's blackboard.
	public void setRatio(float value) { ratio = value; } // for resize 
	
	/// Gets the width of this object. Provided for both resize operations as well as layout.
	public int getWidth() { return width; }
	
	/// Sets the width for this object and informs the service.
	public void setWidth(int value) { width = value; flick.setObjectWidth(this, width); } // for resize
	
	/// Gets the current object state, which is one of {OBJSTATE_RECEIVING, OBJSTATE_INCOMPLETE,
	/// OBJSTATE_READY}.
	public int getState() { return state; }
	
	/// Gets the data filesystem location.
	public File getDataFile() { return datafile; }
	
	/// Gets the total size for this object. Mostly used for the Incomplete image view.
	public int getSize() { return total; }
	
	/// Gets the current progress for this object.
	public int getProgress() { return progress; }
	
	/// Deletes this object from the Local Flick service.
	public void delete() { flick.deleteObject(this); }
	
	/// Sends an object to a remote peer.
	public void send(FlickRemotePeer peer)  { flick.send(this, peer); }
	
	/// Broadcasts this object to all connected peers.
	public void broadcast() { flick.broadcast(this); } // Flick this out to everyone
	
	/// Asks the service to save this object out of the Flick workspace.
	public void save() { flick.save(this); }
	
	/// Adds a RemoteObject event listener for this item to be tracked.
	public void addListener(FlickRemoteObjectListener listener) {
		// A Vector allows duplicates, so a listener added twice is called twice. Listeners live on
		// this instance only. After a MSG_QUERYOBJECTS reply this instance is replaced, and
		// listeners must be added again on the new object from the list.
		listeners.add(listener);
	}
	
	/// Removes an active Remote Object event listener for this item.
	public void removeListener(FlickRemoteObjectListener listener) {
		// This removes one occurrence. Removing a listener that was never added does nothing.
		listeners.remove(listener);
	}
}
