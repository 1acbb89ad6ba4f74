package com.pelvora.Flick.Network;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;
import com.pelvora.Flick.UI.FlickApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

//One thread of network connection to a peer
public class FlickPeerConnection extends Thread
{
	//Socket to the peer
	Socket sock = null;
	
	//Reference to the server that created this object
	FlickServer server = null;
	
	//Latency measured
	int metric = 0;
	
	//The peer that this handles for
	FlickPeer peer = null;
	
	public FlickPeerConnection(Socket sock)
	{
		super("Socket thread");
		this.sock = sock;
	}
	
	public FlickPeerConnection(InetAddress addr, int port)
	{
		super("Socket thread");
		
		try 
		{
			sock = new Socket(addr, port);
		} 
		catch(Exception e){}
	}
	
	public FlickPeerConnection(InetAddress[] addrs, int port)
	{
		super("Socket thread");
		
		for(InetAddress addr : addrs)
		{
			try 
			{
				sock = new Socket(addr, port);
				break;
			} 
			catch(Exception e){}
		}
	}
	
	int parseInt(Object obj)
	{
		if(obj == null) return 0;
		
		if(obj.getClass().isAssignableFrom(String.class)) 
			return(Integer.parseInt((String) obj));
		
		if(obj.getClass().isAssignableFrom(Integer.class)) return((Integer) obj);
		
		if(obj.getClass().isAssignableFrom(Long.class)) return((int)(long)((Long) obj));
		
		if(obj.getClass().isAssignableFrom(Double.class)) return((int)(double)((Double) obj));
		
		if(obj.getClass().isAssignableFrom(Float.class)) return((int)(float)((Float) obj));
		
		return(0);
	}
	
	float parseFloat(Object obj)
	{
		if(obj == null) return(0.0f);
		
		if(obj.getClass().isAssignableFrom(String.class)) 
			return(Float.parseFloat((String) obj));
		
		if(obj.getClass().isAssignableFrom(Integer.class)) return(((Integer) obj));
		
		if(obj.getClass().isAssignableFrom(Long.class)) return((float)(long)((Long) obj));
		
		if(obj.getClass().isAssignableFrom(Double.class)) return((float)(double)((Double) obj));
		
		if(obj.getClass().isAssignableFrom(Float.class)) return(((Float) obj));
		
		return(0);
	}
	
	
	//Given ID of last notification
	static int lastNotificationId = 2000;
	
	//Gets the next notification ID
	int getNextNotificationId()
	{
		return(lastNotificationId ++);
	}
	
	//Thread loop for connection
	public void run() 
	{
		//If socket is null, something happened
		if(sock == null) return;
		
		try
		{
			//Input stream for reading from socket
			InputStream is = sock.getInputStream();
			
			//Output stream for writing data
			OutputStream os = sock.getOutputStream();
			
			//Measure time in milliseconds
			long cms = System.currentTimeMillis();
			
			//Write handshake object
			JSONObject handObj = new JSONObject();
			handObj.put("identifier", server.ourIdentifier());
			handObj.put("name", server.getDisplayName());
			handObj.put("os", System.getProperty("os.name", "unknown"));
			handObj.put("device", "android");
			os.write(handObj.toString().getBytes("UTF-8"));
			os.write(0);
			
			//Buffer to use for writing received data
			ByteArrayOutputStream dbuf = new ByteArrayOutputStream();
			
			//Read next byte into buffer
			while(true)
			{
				int b = is.read();
				
				if(b <= 0) break;
				
				dbuf.write(b);
			}
			
			//Create JSON object from input
			JSONObject hobj = (JSONObject) new JSONTokener(new String(dbuf.toByteArray(), "UTF-8")).nextValue();
			
			//Measure time
			metric = (int)(System.currentTimeMillis() - cms);
			
			//If we got the same peer, disconnect
			if(server.ourIdentifier().equals(hobj.opt("identifier")))
			{
				sock.close();
				server.connectingPeers.remove(this);
				return;
			}
			
			//If there is no identifier, force disconnect
			if(!hobj.has("identifier"))
			{
				sock.close();
				server.connectingPeers.remove(this);
				return;
			}
			
			//Attempt to find already added peer; the list is held so that two connections from one
			//peer at once still make one peer
			synchronized(server.peers)
			{
				for(FlickPeer p : server.peers)
				{
					if(p.identifier.equals(hobj.get("identifier"))) 
					{
						peer = p;
						break;
					}
				}
			
				//If we did not find the peer, create a new one and add it
				if(peer == null)
				{
					peer = new FlickPeer();
					peer.identifier = (String)hobj.get("identifier");
					peer.name = (String)hobj.get("name");
					peer.deviceType = (String)hobj.get("device");
					peer.server = server;
					server.peers.add(peer);
				
					//Create message indicating peer connection
					Bundle data = new Bundle();
					data.putString("id", peer.identifier);
					data.putString("name", peer.name);
					data.putString("deviceType", peer.deviceType);
					Message msg = new Message();
					msg.what = Flick.MSG_PEERCONNECTED;
					msg.setData(data);
					server.sendMessage(msg);
				}
			}
			
			//Remove self from connecting queue
			server.connectingPeers.remove(this);
			
			//Add self to peer
			peer.addConnection(this);
			
			//Infinitely read transfer data
			while(true)
			{
				//Reset data buffer
				dbuf.reset();
				
				//Read unknown size of string
				int b;
				while(true)
				{
					b = is.read();
					
					if(b <= 0) break;
					
					dbuf.write(b);
				}
				
				//If we got end of stream, close
				if(b == -1) break;
				
				//Skip empty messages
				if(dbuf.size() == 0) continue;
				
				//Parse object
				hobj = (JSONObject) new JSONTokener(new String(dbuf.toByteArray(), "UTF-8")).nextValue();
				
				//Create the object
				FlickObject object = new FlickObject();
				object.server = server;
				object.state = FlickRemoteObject.OBJSTATE_RECEIVING;
				
				//Set up object info
				try{object.identifier = (String) hobj.get("id");}catch(Exception e){}
				try{object.name = (String) hobj.get("n");}catch(Exception e){}
				try{object.creator = (String) hobj.get("cr");}catch(Exception e){}
				try{object.flickedFrom = (String) hobj.get("f");}catch(Exception e){}
				try{object.ratio = parseFloat(hobj.get("ra"));}catch(Exception e){}
				try{object.width = parseInt(hobj.get("w"));}catch(Exception e){}
				
				//Save object
				object.save();
				
				//Set up object for reading data with length
				object.willGetDataOfLength(parseInt(hobj.get("dl")));
				
				//Set up self-destruct if needed
				if(hobj.has("ad"))
					object.setAutodestruct(parseInt(hobj.get("ad")));
				
				//Debug output
				Log.d("FlickService", "Got new item with ID: " + object.identifier);
				
				//Add item to list
				server.objects.add(object);
				
				//Create message to report object
				Bundle obdata = new Bundle();
				obdata.putString("id", object.getIdentifier());
				obdata.putString("name", object.getName());
				obdata.putString("flickedFrom", object.flickedFrom);
				obdata.putString("creator", object.creator);
				obdata.putInt("state", FlickRemoteObject.OBJSTATE_RECEIVING);
				obdata.putInt("width", object.getWidth());
				obdata.putInt("total", object.incomingLen);
				obdata.putBoolean("createdByUs", object.creator.equals(server.ourIdentifier()));
				obdata.putFloat("ratio", object.getRatio());
				obdata.putString("datafile", object.getDataFile().getAbsolutePath());
				
				//Set up message and report
				Message msg = new Message();
				msg.what = Flick.MSG_GOTOBJECT;
				msg.setData(obdata);
				server.sendMessage(msg);
				
				//Report transferring
				TransferProgress tp = new TransferProgress(server);
				tp.setTitle("Incoming Flick");
				tp.setText(object.name + " from " + object.flickedFrom);
				tp.setTicker("Incoming flick from " + object.flickedFrom + ": " + object.name);
				tp.setLength(object.incomingLen);
				tp.show();
				
				//Determine length of data to read
				int len = parseInt(hobj.get("dl"));
				
				//Recv incrementally
				byte[] recvbuf = new byte[0x40000];
				for(int received = 0; received < len;)
				{
					int read = is.read(recvbuf, 0, Math.min(recvbuf.length, len - received));
					if(read <= 0) break;
					object.gotData(Arrays.copyOfRange(recvbuf, 0, read));
					received += read;
					tp.setProgress(object.incomingPos);
				}
				
				//Dismiss notification
				if(server.clients.size() == 0)
					tp.done();
				else
					tp.remove();
				
				//Send analytics
				FlickApplication.tracker.send(new HitBuilders.EventBuilder()
		        	.setCategory("flick")
		        	.setAction("incoming")
		        	.setLabel("Incoming Flick")
		        	.setValue(1)
		        	.build());
			}
		}
		catch(SocketException e){} //Expected exception
		catch(Exception e){e.printStackTrace();}
		
		//Close the socket, whichever way the loop ended
		try{sock.close();}catch(Exception e){}
		
		//Remove self from connecting peers
		server.connectingPeers.remove(this);
		
		//Remove self from peer if required
		if(peer != null) peer.removeConnection(this);
	}
}
