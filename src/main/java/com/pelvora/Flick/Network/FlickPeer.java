/*
 * Represents one remote device reached over up to four socket connections. checkConnections picks
 * the connection with the lowest metric as currentConnection. sendObject runs one transfer at a
 * time on its own thread: it writes a UTF-8 JSON header, a zero byte, and then the raw file bytes.
 * While sending, it posts progress messages to the server and updates a progress notification.
 * When the last connection is removed, or disconnect is called, the peer leaves server.peers, its
 * ping timer stops and MSG_PEERDISCONNECTED is posted with its identifier.
 */
package com.pelvora.Flick.Network;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemotePeer;
import com.pelvora.Flick.UI.FlickApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

public class FlickPeer {
	String identifier = null, name = null, deviceType = null;
	FlickServer server = null;
	Vector<FlickPeerConnection> connections = new Vector<FlickPeerConnection>();
	Timer pingTimer = new Timer("Ping Timer");
	
	public FlickPeer() {
		// Every 5 s a single zero byte goes out on each connection as a keep-alive, except on the
		// one carrying a send, where it would land inside the payload.
		pingTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				for(int i = 0; i < connections.size(); i++) {
					FlickPeerConnection conn = connections.get(i);
					try {
						if ((conn != sendingConnection) || (sendingObject == null))
							conn.sock.getOutputStream().write(0);
					} catch (Exception e) {	}
				}
			}
		}, 5000, 5000);
	}
	
	FlickPeerConnection currentConnection = null;
	
	public void addConnection(FlickPeerConnection connection) {
		// A fifth connection is closed at once and never added.
		if (connections.size() >= 4) {
			try {
				connection.sock.close();
			} catch (IOException e) {}
			return;
		}
		connections.add(connection);
		checkConnections();
	}
	
	public void removeConnection(FlickPeerConnection connection) {
		connections.remove(connection);
		if (currentConnection == connection)
			currentConnection = null;
		checkConnections();
		if (connections.size() == 0) {
			server.peers.remove(this);
			pingTimer.cancel();
			
			Bundle b = new Bundle();
			b.putString("id", identifier);
			Message m = new Message();
			m.what = Flick.MSG_PEERDISCONNECTED;
			m.setData(b);
			server.sendMessage(m);
		}
	}
	
	/**
	 * A connection replaces the current one only if its metric is strictly lower, so ties keep the
	 * earlier choice. After the current connection is removed it is null, so the first remaining
	 * connection is taken and then improved on.
	 */
	void checkConnections() {
		for (FlickPeerConnection conn : connections) {
			if (currentConnection == null) {
				currentConnection = conn;
			} else {
				if (conn.metric < currentConnection.metric)
					currentConnection = conn;
			}
		}
	}

	FlickObject sendingObject = null;
	// The connection the running send writes to; currentConnection may change during the send.
	FlickPeerConnection sendingConnection = null;
	
	public void sendObject(FlickObject obj) {
		sendObject(obj, true);
	}
	
	public void sendObject(final FlickObject obj, final boolean notify) {
		// Only one send can run per peer. A second call is refused, and is reported only when
		// notify is true.
		if (sendingObject != null) {
			if (!notify)
				return;
			obj.sendFailed();
			Message m = new Message();
			m.what = Flick.MSG_SENDFAILED;
			m.obj = obj.getIdentifier();
			server.sendMessage(m);
			return;
		}
		
		// An object whose incoming bytes have not all arrived is refused, since its data file is
		// still incomplete.
		if (obj.incomingPos < obj.incomingLen) {
			if (!notify)
				return;
			obj.sendFailed();
			// Don't actually send it
			Message m = new Message();
			m.what = Flick.MSG_SENDFAILED;
			m.obj = obj.getIdentifier();
			server.sendMessage(m);
			return;
		}
		
		// Setting this before the thread starts makes later calls see a send in progress right
		// away.
		sendingObject = obj;
		
		Thread t = new Thread("Sending thread") {
			public void run() {
				_sendObject(notify);
			}
		};
		t.start();
	}
	
	void _sendObject(boolean notify) {
		TransferProgress tp = new TransferProgress(server);
		tp.setAlertUser(false);
		tp.setTitle("Outgoing Flick");
		tp.setText(sendingObject.name + " to " + this.name);
		tp.setTicker("Sending file to " + this.name + ": " + sendingObject.name);
		// The file length is cast to int for the progress bar.
		tp.setLength((int) sendingObject.getDataFile().length());
		tp.show();
		
		FileInputStream fis = null;
		try {
			// The connection is captured here, so a change of currentConnection during the send
			// cannot redirect the remaining bytes.
			sendingConnection = currentConnection;
			Message m = new Message();
			m.what = Flick.MSG_PEERSTATECHANGE;
			m.obj = identifier;
			m.arg1 = FlickRemotePeer.PEERSTATE_SENDING;
			m.arg2 = 0;
			server.sendMessage(m);
			
			// The header keys are: f for the sender name, id, n for the name, w for the width, ra
			// for the ratio, cr for the creator and dl for the data length. ad is included only
			// when autodestruct is 0 or more.
			JSONObject meta = new JSONObject();
			meta.put("f", server.getDisplayName());
			meta.put("id", sendingObject.getIdentifier());
			meta.put("n", sendingObject.getName());
			meta.put("w", sendingObject.getWidth());
			meta.put("ra", sendingObject.getRatio());
			meta.put("cr", sendingObject.creator);
			meta.put("dl", sendingObject.getDataFile().length());
			if (sendingObject.getAutodestruct() >= 0)
				meta.put("ad", sendingObject.getAutodestruct());
			String metaString = meta.toString();
			
			Log.e("W", "Ratio: " + sendingObject.getRatio());
			
			OutputStream os = sendingConnection.sock.getOutputStream();
			fis = new FileInputStream(sendingObject.getDataFile());
			os.write(metaString.getBytes("UTF-8"));
			// The zero byte ends the JSON header and marks where the file bytes begin.
			os.write(0);
			
			int toGo = (int) sendingObject.getDataFile().length();
			int offset = 0;
			byte[] buf = new byte[1024 * 256];
			// Each read is capped at the bytes still to go. Progress is a whole percentage: with
			// toGo 1,000,000 and offset 262,144, arg2 is 26.
			while (offset < toGo) {
				int l = fis.read(buf, 0, Math.min(buf.length, toGo - offset));
				os.write(buf, 0, l);
				offset += l;
				if (l == 0)
					throw new Exception("Closed!");
				
				m = new Message();
				m.what = Flick.MSG_PEERSTATECHANGE;
				m.obj = identifier;
				m.arg1 = FlickRemotePeer.PEERSTATE_SENDING;
				m.arg2 = (int) (((float) offset / toGo) * 100);
				server.sendMessage(m);
				
				tp.setProgress(offset);
			}
			
			m = new Message();
			m.what = Flick.MSG_PEERSTATECHANGE;
			m.obj = identifier;
			m.arg1 = FlickRemotePeer.PEERSTATE_READY;
			server.sendMessage(m);
			
			if (notify) {
				m = new Message();
				m.what = Flick.MSG_SENDCOMPLETE;
				m.obj = sendingObject.getIdentifier();
				server.sendMessage(m);
			}
			
			os.flush();
			fis.close();
			
			sendingObject.sendComplete();
			sendingObject = null;
			tp.remove();
			
			FlickApplication.tracker.send(new HitBuilders.EventBuilder()
		    .setCategory("flick")
		    .setAction("outgoing")
		    .setLabel("Outgoing Flick")
		    .setValue(1)
		    .build());
		} catch (Exception e) {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception ee) { }
			e.printStackTrace();
			// Any failure drops the connection that carried the send, which disconnects the peer if
			// it was the last one.
			removeConnection(sendingConnection);
			if (notify) {
				Message m = new Message();
				m.what = Flick.MSG_SENDFAILED;
				m.obj = sendingObject.getIdentifier();
				server.sendMessage(m);
			}
			Message m = new Message();
			m.what = Flick.MSG_PEERSTATECHANGE;
			m.obj = identifier;
			m.arg1 = FlickRemotePeer.PEERSTATE_READY;
			server.sendMessage(m);
			sendingObject.sendFailed();
			sendingObject = null;
			tp.remove();
		}
	}
	
	/**
	 * Closes and removes every connection, then does the same cleanup as removeConnection does for
	 * the last connection, without checking connection metrics.
	 */
	public void disconnect() {
		while (connections.size() > 0) {
			FlickPeerConnection conn = connections.get(0);
			try {
				conn.sock.close();
			} catch (Exception e) { }
			connections.remove(conn);
		}
		
		server.peers.remove(this);
		currentConnection = null;
		pingTimer.cancel();
		
		Bundle b = new Bundle();
		b.putString("id", identifier);
		Message m = new Message();
		m.what = Flick.MSG_PEERDISCONNECTED;
		m.setData(b);
		server.sendMessage(m);
	}
}
