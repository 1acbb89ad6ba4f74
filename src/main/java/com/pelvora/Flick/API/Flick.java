package com.pelvora.Flick.API;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.pelvora.Flick.Network.FlickServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/// The Flick API class used to interact with the Flick service. The primary methods of this
/// class are the Flick service interface commands.
public class Flick implements ServiceConnection {
	/// The registration channel. Used for signaling between Flick and its clients.
	public static int MSG_REGISTERCLIENT = 1; // < message to register
	
	/// The de-registration channel. Used for signaling between Flick and its clients.
	public static int MSG_UNREGISTERCLIENT = 2; // < message to unregister
	
	/// The object query channel. The client uses this to query for all inbound and local objects.
	public static int MSG_QUERYOBJECTS = 3; // < message to query for objects
	
	/// The object-did-arrive channel. Flick uses this to inform the client of an incoming object.
	public static int MSG_GOTOBJECT = 4; // < message that new object arrived
	
	/// The peer query channel. The client uses this to query for all connected peers.
	public static int MSG_QUERYPEERS = 5; // < message to query for peers
	
	/// The peer-did-connect channel. Flick uses this to inform the client of a connected peer.
	public static int MSG_PEERCONNECTED = 6; // < message that a peer connected
	
	/// The peer-did-disconnect channel. Flick uses this to inform the client of a disconnected peer.
	public static int MSG_PEERDISCONNECTED = 7; // < message that a peer disconnected
	
	/// The object delete channel. The client uses this to delete an object.
	public static int MSG_DELETEOBJECT = 8; // < delete an object
	
	/// The object-was-deleted channel. Flick uses this to inform the client of a deleted object.
	public static int MSG_OBJECTDELETED = 9; // < object deleted
	
	/// The object import channel. The client uses this to import a URI.
	public static int MSG_IMPORTURI = 10; // < message that a URI is to be imported
	
	/// The object send channel. The client uses this to send a local object.
	public static int MSG_SENDOBJECT = 11; // < message that a local object is to be sent
	
	/// The object-did-not-send channel. Flick uses this to inform the client that a requested
	/// send has failed.
	public static int MSG_SENDFAILED = 12;
	
	/// The object-did-send channel. Flick uses this to inform the client that a requested send
	/// has completed successfully. 
	public static int MSG_SENDCOMPLETE = 13; // < message that a send request has completed.
	
	/// The object-did-change-state channel. Flick uses this to inform the client of a state change
	/// for an object. 
	public static int MSG_STATECHANGE = 14; // < message that an object for this client changed state
	
	/// The peer-did-change-state channel. Flick uses this to inform the client of a state change
	/// for a peer.
	public static int MSG_PEERSTATECHANGE = 15; // < message sent when an outgoing peer percentage or state changed
	
	/// The object-save channel. The client uses this to save an object out to disk.
	public static int MSG_SAVEOBJECT = 16;
	
	/// The object-create channel. The client uses this to create a local object programmatically.
	public static int MSG_CREATEOBJECT = 17;
	
	/// The ad-hoc network state change channel. Flick uses this to inform the client of the state
	/// of the ad-hoc network.
	public static int MSG_ADHOCSTATECHANGED = 19; // < message about ad-hoc network status
	
	/// The object-did-change-width channel. The client uses this to inform Flick of a requested
	/// local object width change.
	public static int MSG_SETWIDTH = 20; // < object's width was changed
	
	/// The object-did-move channel. The client uses this to inform Flick of a requested local
	/// object position change.
	public static int MSG_SETPOS = 21; // < object's x and y were moved
	
	/// The send-to-all channel. The client uses this to send a local object to all connected
	/// Flick peers.
	public static int MSG_BROADCAST = 22; // < broadcast an object to all peers
	
	/// The object-did-change-autodestruct channel. Flick uses this to inform the client that a
	/// particular object should be deleted after a period of time.
	public static int MSG_AUTODESTRUCTCHANGED = 23; // < the destruct value for an object was set.
	
	/// The object-set-autodestruct channel. The client uses this to set a local object to delete
	/// after a period of time.
	public static int MSG_SETAUTODESTRUCT = 24; // < message to set the autodestruct value for an object.
	
	/// The object-set-locked channel. The client uses this to lock or unlock an object.
	public static int MSG_SETLOCKED = 25; // < message to lock an object	
	
	/// The set-adhoc channel. The client uses this to enable or disable the ad-hoc network.
	public static int MSG_SETADHOC = 18;

	/// Flick constructor. Initializes the Flick API class.
	public Flick(Context context) {
		// One explicit intent naming FlickServer is used for both starting and binding.
		Intent i = new Intent(context, FlickServer.class);
		
		// Starting before binding keeps the service running after this client unbinds.
		// BIND_AUTO_CREATE creates it if needed. Binding completes asynchronously, so service
		// stays null until onServiceConnected.
		context.startService(i); context.bindService(i, this, Context.BIND_AUTO_CREATE);
	}
	
	/// Sets an object to locked (or unlocked).
	public void setObjectLocked(FlickRemoteObject object, boolean b) {
		try {
			// The local field changes before the send. The object therefore shows the new value
			// even when the service is unbound and the send is dropped by the catch.
			object.locked = b;
			
			Message msg = Message.obtain(null, MSG_SETLOCKED);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			// The boolean goes as arg1: 1 means locked, 0 means unlocked.
			msg.arg1 = b?1:0;
			service.send (msg);
		} catch (Exception e) {}		
	}
	
	/// Sets a local object to autodestruct after a certain period of time.
	public void setObjectAutodestruct(FlickRemoteObject object, int minutes) {
		try {
			// Set locally first, like setObjectLocked. The value -1 means no autodestruct.
			object.autodestruct = minutes;
			
			Message msg = Message.obtain(null, MSG_SETAUTODESTRUCT);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			msg.arg1 = minutes;
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Enables or disables the ad-hoc network.
	public void setAdhocNetworkEnabled(boolean enabled) {
		// No local state changes here. adhocNetworkCreated is updated only when the service
		// answers with MSG_ADHOCSTATECHANGED.
		try {
			Message msg = Message.obtain(null, MSG_SETADHOC);
			msg.arg1 = enabled?1:0;
			msg.replyTo = ourMessenger;
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Determines if the ad-hoc network is currently active.
	public boolean isAdhocNetworkEnabled() { return adhocNetworkCreated; }
	
	/// Adds a listener for this Flick event class.
	public void addListener(FlickListener listener) {
		// There is no duplicate check, so a listener added twice is called twice. Calls arrive on
		// the handler's thread.
		listeners.add(listener);
	}
	
	/// Unregisters this client from the Flick service and unbinds from it.
	public void unbind(Context context) {
		// service is null both before connection and after onServiceDisconnected. In either case
		// nothing is sent, but the binding is still released; only a client that never bound
		// has none to release.
		if (service != null) try {
			// Unregistering is sent before unbinding, while the service messenger is still
			// reachable.
			Message msg = Message.obtain(null, Flick.MSG_UNREGISTERCLIENT);
			msg.replyTo = ourMessenger;
			service.send (msg);
		} catch (Exception e) {}
		try { context.unbindService (this); } catch (IllegalArgumentException e) {}
	}
	
	// The Message handler that receives the asynchronous messages from the Flick service process.
	class IncomingHandler extends Handler {
		Flick flick;
		public IncomingHandler(Flick flick) {
			// super() ties the handler to the Looper of the thread that builds Flick. The
			// constructor must therefore run on a thread that has one, such as the main thread.
			super(); this.flick = flick;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ADHOCSTATECHANGED) {
				Log.i("ADHOC", "Received adhoc state: " + msg.arg1);
				
				// An arg1 of 2 or 3 counts as created, and any other value as not. Listeners
				// always get null for name and password.
				boolean isCreated = (msg.arg1 == 2 ||  msg.arg1 == 3);
				for (FlickListener listener : listeners) {
					listener.flickServiceAdhocStateChanged(flick,
							isCreated, null, null);
				}
				
				// This is set after the listeners run, so isAdhocNetworkEnabled() still returns
				// the previous state inside those callbacks.
				adhocNetworkCreated = isCreated;
			}
				
			else if (msg.what == Flick.MSG_GOTOBJECT) {
				// msg.obj must be a FlickData; anything else throws ClassCastException.
				FlickData d = (FlickData) msg.obj;
				Log.i("INCOMING", "Incoming msg " + d.name + " " + d.size );
				FlickRemoteObject obj = new FlickRemoteObject();
				
				obj.identifier = d.identifier;
				obj.total = d.size;
				obj.progress = d.progress;
				obj.flick = flick;
				obj.name = d.name;
				obj.ratio = d.ratio;
				obj.width = d.width;
				obj.datafile = d.datafile;
				obj.creator = d.creator;
				obj.flickedFrom = d.flickedFrom;
				obj.state = d.state;
				obj.autodestruct = d.autodestruct;
				obj.posX = d.x;
				obj.posY = d.y;
				obj.locked = d.locked;
				obj.createdByUs = d.createdByUs;
								
				// A known identifier is dropped without a callback, so an object already loaded by
				// a query is not added or announced twice.
				for (FlickRemoteObject o : objects) {
					if (o.identifier.equals(obj.identifier)) 
						return;
				}
				
				objects.add(obj);
				for (FlickListener listener : listeners) {
					listener.flickServiceGotObject(flick, obj);
				}
				
			} else if (msg.what == Flick.MSG_PEERCONNECTED) {
				FlickPeerData d = (FlickPeerData) msg.obj;
				FlickRemotePeer peer = new FlickRemotePeer();
				
				peer.identifier = d.identifier;
				peer.name = d.name;
				peer.deviceType = d.deviceType;
				peer.state = d.state;
				peer.percent = d.percent;
				
				// Same duplicate rule as for objects: a peer already in the list is neither
				// re-added nor announced.
				for (FlickRemotePeer p : peers) {
					if (p.identifier.equals(peer.identifier))
						return;
				}
				
				peers.add(peer);
				for (FlickListener listener : listeners) {
					listener.flickServicePeerConnected(flick, peer);
				}
			} else if (msg.what == Flick.MSG_PEERDISCONNECTED) {
				FlickPeerData d = (FlickPeerData) msg.obj;
				
				for (FlickRemotePeer peer : peers) {
					if (peer.identifier.equals(d.identifier)) {
						// Removing inside the for-each only works because the loop returns right
						// after. Iterating on would throw ConcurrentModificationException.
						peers.remove(peer);
						
						for (FlickListener listener : listeners) {
							listener.flickServicePeerDisconnected(flick, peer);
						}
						return;
					}
				}
			} else if (msg.what == Flick.MSG_OBJECTDELETED) {
				FlickData d = (FlickData) msg.obj;
				// Events for identifiers not in the local list are ignored. The same applies to
				// the send and state branches below.
				FlickRemoteObject o = findObject(d.identifier);
				if (o == null) return;
				
				objects.remove(o);
				for (FlickListener listener : listeners) {
					listener.flickServiceObjectDeleted(flick, o);
				}
				
			} else if (msg.what == Flick.MSG_SENDFAILED) {
				FlickData d = (FlickData) msg.obj;
				FlickRemoteObject o = findObject(d.identifier);
				if (o == null) return;
				
				for (FlickListener listener : listeners) {
					listener.flickServiceObjectSendFailed(flick, o);
				}
				
			} else if (msg.what == Flick.MSG_SENDCOMPLETE) {
				FlickData d = (FlickData) msg.obj;
				FlickRemoteObject o = findObject(d.identifier);
				if (o == null) return;
				
				for (FlickListener listener : listeners) {
					listener.flickServiceObjectSendCompleted(flick, o);
				}
			} else if (msg.what == Flick.MSG_STATECHANGE) {
				FlickData d = (FlickData) msg.obj;
				FlickRemoteObject o = findObject(d.identifier);
				if (o == null) return;
				
				// The existing instance is updated in place. Only that object's own listeners are
				// told, not the FlickListeners.
				o.state = d.state;
				o.progress = d.progress;
				o.total = d.size;
				for (FlickRemoteObjectListener listener : o.listeners) {
					listener.flickObjectStateChanged(o);
				}
				
			} else if (msg.what == Flick.MSG_PEERSTATECHANGE) {
				FlickPeerData d = (FlickPeerData) msg.obj;
				
				for (FlickRemotePeer peer : peers) {
					if (peer.identifier.equals(d.identifier)) {
						peer.percent = d.percent;
						peer.state = d.state;
						for (FlickRemotePeerListener l : peer.listeners)
							l.flickPeerStateChanged(peer);
						// Only the first peer with a matching identifier is updated. An unknown
						// identifier is ignored.
						break;
					}
				}
				
			} else if (msg.what == Flick.MSG_QUERYPEERS) {
				// The whole list is replaced. Peers missing from the reply vanish without
				// flickServicePeerDisconnected.
				peers.clear();
				
				// The reply must carry a "peers" list. A missing key yields null and the loop
				// throws.
				ArrayList<FlickPeerData> temp = msg.getData().getParcelableArrayList("peers");
				for (FlickPeerData d : temp) {
					FlickRemotePeer peer = new FlickRemotePeer();
					
					peer.identifier = d.identifier;
					peer.name = d.name;
					peer.deviceType = d.deviceType;
					peer.state = d.state;
					peer.percent = d.percent;
					
					peers.add(peer);
				}
				
				// Together with onServiceConnected and the objects reply, listeners get
				// flickServiceConnected three times per connection, so they must tolerate repeats.
				for (FlickListener listener : listeners) {
					listener.flickServiceConnected(this.flick);
				}
			} else if (msg.what == Flick.MSG_AUTODESTRUCTCHANGED) {
				FlickData d = (FlickData) msg.obj;
				FlickRemoteObject o = findObject(d.identifier);
				if (o == null) return;
				
				o.autodestruct = d.autodestruct;
				for (FlickRemoteObjectListener listener : o.listeners) {
					listener.flickObjectAutodestructChanged(o);
				}
			} else if (msg.what == Flick.MSG_QUERYOBJECTS) {
				// All existing FlickRemoteObject instances are discarded. Listeners added to them
				// get no further events, and findObject returns only the new ones.
				objects.clear();
				ArrayList<FlickData> temp = msg.getData().getParcelableArrayList("objects");
				
				for (FlickData d : temp) {
					// Entries whose type is 2 are left out of the client's object list.
					if (d.type == 2) continue;
					FlickRemoteObject obj = new FlickRemoteObject();
					
					obj.identifier = d.identifier;
					obj.total = d.size;
					obj.progress = d.progress;
					obj.flick = this.flick;
					obj.name = d.name;
					obj.ratio = d.ratio;
					obj.width = d.width;
					obj.datafile = d.datafile;
					obj.creator = d.creator;
					obj.flickedFrom = d.flickedFrom;
					obj.state = d.state;
					obj.autodestruct = d.autodestruct;
					obj.posX = d.x;
					obj.posY = d.y;
					obj.locked = d.locked;
					obj.createdByUs = d.createdByUs;
				
					objects.add(obj);
				}
				
				for (FlickListener listener : listeners) {
					listener.flickServiceConnected(this.flick);
				}
			} else super.handleMessage(msg);
		}
	}
	
	/// When the Flick service connects, this callback fires. Registers this client and sends
	/// any URIs and messages queued before the connection.
	@Override
	public void onServiceConnected(ComponentName className, IBinder iservice) {
		// From here isBound() returns true.
		service = new Messenger (iservice);
		
		// This runs before registration and before any query reply, so peers and objects may still
		// be empty or stale.
		for (FlickListener listener : listeners) {
			listener.flickServiceConnected(this);
		}
		
		try {
			// Registration hands the service ourMessenger so its notifications reach
			// IncomingHandler.
			Message msg = Message.obtain(null, Flick.MSG_REGISTERCLIENT);
			msg.replyTo = ourMessenger;
			service.send (msg);
		} catch (Exception e) {}
		
		// The replies arrive later through IncomingHandler, which rebuilds peers and objects.
		queryPeers(); queryObjects();
		
		// URIs queued by importUri are sent in arrival order, before the waiting messages. A URI
		// whose send throws is lost, because the queue is emptied regardless.
		for (Uri uri : importUris) {
			try {
				Message msg = Message.obtain(null, Flick.MSG_IMPORTURI);
				msg.replyTo = ourMessenger;
				msg.obj = uri;
				service.send(msg);
			} catch (Exception e) {}
		}
		importUris.removeAllElements();
		
		try {
			// An exception stops the loop, and the clear below discards any messages not yet sent.
			Iterator <Message> iter = waitingMessages.iterator();
			while (iter.hasNext())
				service.send(iter.next());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		waitingMessages.clear();
	}

	/// Fires when the Flick service disconnects.
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// From now on, every command's send throws inside its own catch and is dropped. peers and
		// objects keep their last contents.
		service = null;
		
		for (FlickListener listener : listeners) {
			listener.flickServiceDisconnected(this);
		}
	}
	
	/// Determines if Flick is bound to the service process. If so, interface commands can be
	/// issued.
	public boolean isBound() { return service != null; }
	
	/// Queries for a list of objects from the Flick service.
	public void queryObjects() {
		try {
			// If the service is unbound, nothing is sent and no reply arrives, so the list keeps
			// its old contents.
			Message msg = Message.obtain(null, Flick.MSG_QUERYOBJECTS);
			msg.replyTo = ourMessenger;
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Queries for a list of remote peers, i.e. clients which we may send files to.
	public void queryPeers() {
		try {
			Message msg = Message.obtain(null, Flick.MSG_QUERYPEERS);
			msg.replyTo = ourMessenger;
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Asks the Flick service to delete the requested object by identifier.
	public void deleteObject(FlickRemoteObject object) {
		try {
			Message msg = Message.obtain(null, Flick.MSG_DELETEOBJECT);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			service.send (msg);
		} catch (Exception e) {}
	}

	/// Vector of URIs to be imported, queued before the Flick service is ready and sent once it
	/// connects.
	Vector <Uri> importUris = new Vector <Uri>();	
	
	public void importUri(Uri uri) {
		// Before binding, the URI is queued and flushed in onServiceConnected. Only this call and
		// addObject queue while unbound; other commands are dropped.
		if (service == null) {
			importUris.add(uri);
			return;
		}
		
		try {
			Message msg = Message.obtain(null, Flick.MSG_IMPORTURI);
			msg.replyTo = ourMessenger;
			msg.obj = uri;
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Waiting outgoing messages to go once the Bind process is complete.
	Vector <Message> waitingMessages = new Vector <Message>();

	/// Adds a local object with a given name and optional string data.
	public void addObject(String name, String data) {
		try {
			// Without data the bundle stays null, so the message carries no extras.
			Bundle bundle = null;
			if (data != null) {
				bundle = new Bundle();
				bundle.putString("data", data);
			}
			
			Message msg = Message.obtain(null, Flick.MSG_CREATEOBJECT);
			msg.replyTo = ourMessenger;
			msg.obj = name;
			msg.setData(bundle);
			
			// Queued messages are sent, in order, after the queued URIs once the service connects.
			if (service == null) 
				waitingMessages.add(msg);
			else service.send(msg);
		} catch (Exception e) {}
	}
	
	/// Adds a blank local object to the object list. This is not associated with any data by
	/// default.
	public void addBlankObject(String name) {
		// Unlike addObject, this is not queued: before binding the request is lost.
		try {
			Message msg = Message.obtain(null, Flick.MSG_CREATEOBJECT);
			msg.replyTo = ourMessenger;
			msg.obj = name;
			service.send (msg);
		} catch (Exception e) {}
		
	}
	
	/// Sends an object to a given remote peer on the list.
	public void send(FlickRemoteObject object, FlickRemotePeer peer) {
		try {
			// Both identifiers travel in the bundle, since a Message has only one obj.
			Bundle bundle = new Bundle();
			bundle.putString("objIdentifier", object.getIdentifier());
			bundle.putString("peerIdentifier", peer.getIdentifier());
			
			Message msg = Message.obtain(null, Flick.MSG_SENDOBJECT);
			msg.replyTo = ourMessenger;
			msg.setData(bundle);
			
			service.send(msg);	
		} catch (Exception e) {}
	}
	
	/// Asks the Flick service to save an object out of its workspace.
	public void save(FlickRemoteObject object) {
		try {
			Message msg = Message.obtain(null, Flick.MSG_SAVEOBJECT);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Sets a local object's width.
	public void setObjectWidth(FlickRemoteObject object, int width) {
		try {
			object.width = width;
			Message msg = Message.obtain(null, Flick.MSG_SETWIDTH);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			// This reads back the width set just above, so the service gets the same value the
			// object now holds.
			msg.arg1 = object.getWidth();
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Sets a local object's screen X and Y coordinates and informs the service.
	public void setObjectPosition(FlickRemoteObject object,int x, int y) {
		try {
			object.posX = x; object.posY = y;
			Message msg = Message.obtain(null, Flick.MSG_SETPOS);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			// x travels in arg1 and y in arg2.
			msg.arg1 = x; msg.arg2 = y;
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Broadcasts the given object to all connected peers.
	public void broadcast(FlickRemoteObject object) {
		try {
			Message msg = Message.obtain(null, Flick.MSG_BROADCAST);
			msg.replyTo = ourMessenger;
			msg.obj = object.getIdentifier();
			service.send (msg);
		} catch (Exception e) {}
	}
	
	/// Used internally.
	ArrayList <FlickListener> listeners = new ArrayList <FlickListener>();
	
	/// Used internally.
	ArrayList <FlickRemotePeer> peers = new ArrayList <FlickRemotePeer>();
	
	/// Used internally.
	ArrayList <FlickRemoteObject> objects  = new ArrayList <FlickRemoteObject>();

	/// Used internally.
	FlickRemoteObject findObject(String identifier) {
		// This is a linear search by identifier. The first match wins, and the result is null when
		// none is found.
		for (FlickRemoteObject obj : objects)
			if (obj.identifier.equals(identifier))
				return obj;
		return null;
	}
	
	/// Used internally.
	Messenger ourMessenger = new Messenger (new com.pelvora.Flick.API.IncomingHandler (this));
	
	/// Used internally.
	Messenger service = null;
	
	/// Used internally.
	boolean adhocNetworkCreated = false;
	
	/// Used internally.
	String adhocName = null;
	
	/// Used internally.
	String adhocPassword = null;
}
