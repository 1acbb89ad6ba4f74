/*
 * Dispatches messages from bound client Messengers onto the shared FlickServer state, choosing the
 * action by msg.what. Registration and unregistration edit server.clients. The two query codes
 * answer the sender's replyTo with one message per object or per peer. Most other codes find a
 * FlickObject in server.objects by identifier, then change and save it, send it, save it locally
 * or delete it. Lookups are linear scans, and an identifier that matches nothing ends the call
 * with no reply. Object creation builds and saves the object first, announces it through
 * server.sendMessage, then feeds it its data.
 */
package com.pelvora.Flick.Network;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;

public class FlickServerIncomingHandler extends Handler
{
	FlickServer server = null;
	public FlickServerIncomingHandler(FlickServer srv)
	{
		server = srv;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == Flick.MSG_REGISTERCLIENT)
		{
			server.clients.add(msg.replyTo);
		}
		else if (msg.what == Flick.MSG_UNREGISTERCLIENT)
		{
			server.clients.remove(msg.replyTo);
			// maybeShutdown runs after the removal, so it sees the shorter client list.
			server.maybeShutdown();
		}
		else if (msg.what == Flick.MSG_QUERYOBJECTS)
		{
			// Each object goes out as its own MSG_GOTOBJECT bundle; when there are no objects the
			// client gets no reply at all.
			for (FlickObject obj : server.objects)
			{
				Bundle b = new Bundle();
				b.putString("id", obj.getIdentifier());
				b.putString("name", obj.getName());
				b.putString("flickedFrom", obj.flickedFrom);
				b.putString("creator", obj.creator);
				// createdByUs is true only when the stored creator string equals
				// server.ourIdentifier().
				b.putBoolean("createdByUs", obj.creator.equals(server.ourIdentifier()));
				b.putInt("width", obj.getWidth());
				b.putInt("state", obj.state);
				b.putInt("total", obj.incomingLen);
				b.putInt("progress", obj.incomingPos);
				b.putInt("posX", obj.posX);
				b.putInt("posY", obj.posY);
				// locked is sent as an int, 1 for true and 0 for false, which matches the arg1 ==
				// 1 test in MSG_SETLOCKED.
				b.putInt("locked", obj.locked ? 1 : 0);
				b.putFloat("ratio", obj.getRatio());
				b.putString("datafile", obj.getDataFile().getAbsolutePath());
				Message m = new Message();
				m.what = Flick.MSG_GOTOBJECT;
				m.setData(b);
				try
				{
					msg.replyTo.send(m);
				}
				catch (RemoteException e)
				{
					// A failed send drops the client from server.clients; the loop still goes on
					// over the remaining objects.
					server.clients.remove(msg.replyTo);
				}
			}
		}
		else if (msg.what == Flick.MSG_QUERYPEERS)
		{
			for (FlickPeer peer : server.peers)
			{
				Bundle b = new Bundle();
				b.putString("id", peer.identifier);
				b.putString("name", peer.name);
				b.putString("deviceType", peer.deviceType);
				Message m = new Message();
				m.what = Flick.MSG_PEERCONNECTED;
				m.setData(b);
				try
				{
					msg.replyTo.send(m);
				}
				catch (RemoteException e)
				{
					server.clients.remove(msg.replyTo);
				}
			}
		}
		else if (msg.what == Flick.MSG_DELETEOBJECT)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				// Here msg.obj holds the identifier itself, whereas MSG_SENDOBJECT reads its
				// identifiers from the data bundle.
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			object.delete();
		}
		else if (msg.what == Flick.MSG_IMPORTURI)
		{
			Uri uri = (Uri)msg.obj;
			server.addData(uri);
		}
		else if (msg.what == Flick.MSG_SENDOBJECT)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				// Both the object and the target peer are named in the bundle, under objIdentifier
				// and peerIdentifier; if either one is unknown, nothing is sent.
				if (obj.getIdentifier().equals(msg.getData().getString("objIdentifier")))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			FlickPeer peer = null;
			for (FlickPeer p : server.peers)
			{
				if (p.identifier.equals(msg.getData().getString("peerIdentifier")))
				{
					peer = p;
					break;
				}
			}
			
			if (peer == null)
				return;
			
			peer.sendObject(object);
		}
		else if (msg.what == Flick.MSG_SAVEOBJECT)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			object.saveLocally();
		}
		else if (msg.what == Flick.MSG_CREATEOBJECT)
		{
			// With no bundle or no data string the object gets zero bytes of content; otherwise
			// the string is converted with the platform default charset.
			byte[] data = new byte[]{};
			if (msg.getData() != null)
			{
				String sdata = msg.getData().getString("data");
				if (sdata != null)
					data = sdata.getBytes();
			}
			
			// A new object starts with ratio 1.0 and width 300, with this server as its creator,
			// and is saved before it is added to the list.
			FlickObject o = new FlickObject();
			o.server = server;
			o.creator = server.ourIdentifier();
			o.name = (String)msg.obj;
			o.ratio = 1.0f;
			o.width = 300;
			o.state = FlickRemoteObject.OBJSTATE_READY;
			o.save();
			server.objects.add(o);
			
			Bundle b = new Bundle();
			b.putString("id", o.getIdentifier());
			b.putString("name", o.getName());
			// Clients are told the object is receiving, with total set to the byte count, before
			// willGetDataOfLength and gotData deliver the content.
			b.putInt("state", FlickRemoteObject.OBJSTATE_RECEIVING);
			b.putInt("total", data.length);
			b.putInt("width", o.getWidth());
			b.putFloat("ratio", o.getRatio());
			b.putString("creator", o.creator);
			b.putBoolean("createdByUs", true);
			b.putString("datafile", o.getDataFile().getAbsolutePath());
			
			Message m = new Message();
			m.what = Flick.MSG_GOTOBJECT;
			m.setData(b);
			server.sendMessage(m);
			
			// The expected length is set before gotData is handed the bytes.
			o.willGetDataOfLength(data.length);
			try
			{
				o.gotData(data, true);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// An object whose data could not be stored is removed, and clients are told.
				o.delete();
			}
		}
		else if (msg.what == Flick.MSG_SETADHOC)
		{
			// Accepted but ignored.
		}
		else if (msg.what == Flick.MSG_SETWIDTH)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			// arg1 carries the new width, and save() persists it.
			object.width = msg.arg1;
			object.save();
		}
		else if (msg.what == Flick.MSG_SETPOS)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			// arg1 and arg2 carry the x and y position.
			object.posX = msg.arg1;
			object.posY = msg.arg2;
			object.save();
		}
		else if (msg.what == Flick.MSG_BROADCAST)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			// Every connected peer is sent the object, with false as sendObject's second argument;
			// with no peers nothing happens.
			for (FlickPeer p : server.peers)
				p.sendObject(object, false);
		}
		else if (msg.what == Flick.MSG_SETAUTODESTRUCT)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			// The raw arg1 value is passed on, and setAutodestruct alone interprets it.
			object.setAutodestruct(msg.arg1);
		}
		else if (msg.what == Flick.MSG_SETLOCKED)
		{
			FlickObject object = null;
			for (FlickObject obj : server.objects)
			{
				if (obj.getIdentifier().equals(msg.obj))
				{
					object = obj;
					break;
				}
			}
			
			if (object == null)
				return;
			
			// Only arg1 == 1 locks; any other value unlocks.
			object.locked = msg.arg1 == 1;
			object.save();
		}
		else
			super.handleMessage(msg);
	}
	
}
