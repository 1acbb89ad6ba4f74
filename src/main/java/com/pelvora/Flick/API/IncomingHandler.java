/*
 * Applies events that arrive as Messages to the shared Flick client state and passes them on to
 * listeners. handleMessage picks a branch by m.what. A new object or peer is built from the data
 * bundle, skipped if its identifier is already known, added to the client's objects or peers list
 * and announced to the client's listeners. Later events find the record by identifier, change its
 * list membership or fields, and call either the client's listeners or that record's own
 * listeners. An event that names an unknown identifier is dropped without any callback.
 */
package com.pelvora.Flick.API;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class IncomingHandler extends Handler {
	/**
	 * Client whose objects, peers, listeners and adhoc fields every branch reads or changes; the
	 * constructor sets it.
	 */
	Flick flick = null;
	
	public IncomingHandler(Flick client){
		flick = client;
	}
	
	public void handleMessage(Message m){
		if(m.what == Flick.MSG_GOTOBJECT){
			Bundle data = m.getData();
			FlickRemoteObject obj = new FlickRemoteObject();
			obj.flick = flick;
			obj.identifier = data.getString("id");
			obj.name = data.getString("name");
			obj.flickedFrom = data.getString("flickedFrom");
			obj.creator = data.getString("creator");
			obj.createdByUs = data.getBoolean("createdByUs");
			obj.ratio = data.getFloat("ratio");
			obj.state = data.getInt("state");
			obj.width = data.getInt("width");
			obj.total = data.getInt("total");
			obj.posX = data.getInt("posX");
			obj.posY = data.getInt("posY");
			// Locked arrives as an int and only 1 counts as true, so 0 or 2 both give false.
			obj.locked = data.getInt("locked") == 1;
			// The bundle must carry a datafile path, because File rejects a null one.
			obj.datafile = new File(data.getString("datafile"));
			obj.progress = data.getInt("progress");
			// A known identifier is dropped, so a repeated query neither adds nor announces it twice.
			if(flick.findObject(obj.identifier) != null) return;
			// The object joins the list before listeners run, so a findObject call inside a
			// callback already sees it.
			flick.objects.add(obj);
			for(FlickListener l : flick.listeners){
				l.flickServiceGotObject(flick, obj);
			}
		}
		else if(m.what == Flick.MSG_PEERCONNECTED){
			Bundle data = m.getData();
			FlickRemotePeer p = new FlickRemotePeer();
			p.identifier = data.getString("id");
			p.name = data.getString("name");
			p.deviceType = data.getString("deviceType");
			for(FlickRemotePeer pt : flick.peers){
				// Peers are matched by identifier, so a repeated connect event neither adds nor
				// announces a second record.
				if(pt.identifier.equals(p.identifier)) return;
			}
			flick.peers.add(p);
			for(FlickListener l : flick.listeners){
				l.flickServicePeerConnected(flick, p);
			}
		}
		else if(m.what == Flick.MSG_PEERDISCONNECTED){
			Bundle data = m.getData();
			FlickRemotePeer p = null;
			for(FlickRemotePeer pt : flick.peers){
				// Unlike the other lookups, a disconnect takes its identifier from the bundle's id
				// key, not from m.obj.
				if(pt.identifier.equals(data.getString("id"))){
					p = pt;
					break;
				}
			}
			if(p == null) return;
			flick.peers.remove(p);
			for(FlickListener l : flick.listeners){
				l.flickServicePeerDisconnected(flick, p);
			}
		}
		else if(m.what == Flick.MSG_OBJECTDELETED){
			FlickRemoteObject obj = null;
			for(FlickRemoteObject o : flick.objects){
				// The identifier travels in m.obj; String.equals is true only when it is an equal
				// String.
				if(o.identifier.equals(m.obj)){
					obj = o;
					break;
				}
			}
			if(obj == null) return;
			// The object is removed before the callbacks run, and they still receive it.
			flick.objects.remove(obj);
			for(FlickListener l : flick.listeners){
				l.flickServiceObjectDeleted(flick, obj);
			}
		}
		else if(m.what == Flick.MSG_SENDFAILED){
			FlickRemoteObject obj = null;
			for(FlickRemoteObject o : flick.objects){
				if(o.identifier.equals(m.obj)){
					obj = o;
					break;
				}
			}
			if(obj == null) return;
			// A failed send leaves the object in the list; listeners are only told about it.
			for(FlickListener l : flick.listeners){
				l.flickServiceObjectSendFailed(flick, obj);
			}
		}
		else if(m.what == Flick.MSG_SENDCOMPLETE){
			FlickRemoteObject obj = null;
			for(FlickRemoteObject o : flick.objects){
				if(o.identifier.equals(m.obj)){
					obj = o;
					break;
				}
			}
			if(obj == null) return;
			for(FlickListener l : flick.listeners){
				l.flickServiceObjectSendCompleted(flick, obj);
			}
		}
		else if(m.what == Flick.MSG_STATECHANGE){
			FlickRemoteObject obj = null;
			for(FlickRemoteObject o : flick.objects){
				if(o.identifier.equals(m.obj)){
					obj = o;
					break;
				}
			}
			if(obj == null) return;
			// arg1 carries the new state and arg2 the progress; only the object's own listeners
			// hear of it, not the client's.
			obj.state = m.arg1;
			obj.progress = m.arg2;
			for(FlickRemoteObjectListener l : obj.listeners){
				l.flickObjectStateChanged(obj);
			}
		}
		else if(m.what == Flick.MSG_PEERSTATECHANGE){
			FlickRemotePeer peer = null;
			for(FlickRemotePeer p: flick.peers){
				if(p.identifier.equals(m.obj)){
					peer = p;
					break;
				}
			}
			if(peer == null) return;
			// arg1 carries the peer state and arg2 the percent, reported to that peer's own
			// listeners.
			peer.state = m.arg1;
			peer.percent = m.arg2;
			for(FlickRemotePeerListener l : peer.listeners){
				l.flickPeerStateChanged(peer);
			}
		}
		else if(m.what == Flick.MSG_ADHOCSTATECHANGED){
			// Any nonzero arg1 means the network exists; for example 2 also gives true.
			flick.adhocNetworkCreated = m.arg1 != 0;
			if(m.getData() != null){
				flick.adhocName = m.getData().getString("name");
				flick.adhocPassword = m.getData().getString("password");
			}
			else{
				flick.adhocName = flick.adhocPassword = "";
			}
			for(FlickListener l : flick.listeners){
				l.flickServiceAdhocStateChanged(flick, flick.adhocNetworkCreated, flick.adhocName, flick.adhocPassword);
			}
		}
		else if(m.what == Flick.MSG_AUTODESTRUCTCHANGED){
			FlickRemoteObject obj = null;
			for(FlickRemoteObject o : flick.objects){
				if(o.identifier.equals(m.obj)){
					obj = o;
					break;
				}
			}
			if(obj == null) return;
			// arg1 holds the new autodestruct value.
			obj.autodestruct = m.arg1;
			for(FlickRemoteObjectListener l : obj.listeners){
				l.flickObjectAutodestructChanged(obj);
			}
		}
	}
}
