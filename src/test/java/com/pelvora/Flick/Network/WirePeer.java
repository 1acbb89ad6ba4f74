package com.pelvora.Flick.Network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

/** A second device played by a test: it speaks the wire protocol over loopback with its own identifier. */
public class WirePeer {
	public final Socket sock;
	final InputStream in;
	final OutputStream out;
	public JSONObject theirHandshake;

	WirePeer(Socket sock) throws IOException {
		this.sock = sock;
		sock.setSoTimeout(20000);
		in = sock.getInputStream();
		out = sock.getOutputStream();
	}

	/** The port of the server's FDP listener. */
	public static int port(FlickServer server) {
		for (FlickConnectionSource source : server.connectionSources)
			if (source instanceof FlickDiscoveryConnectionSource)
				return ((FlickDiscoveryConnectionSource) source).ssock.getLocalPort();
		throw new IllegalStateException("no FDP listener");
	}

	/** Connects to the server and shakes hands; a null identifier leaves it out. */
	public static WirePeer connect(FlickServer server, String identifier, String name) throws Exception {
		WirePeer peer = new WirePeer(new Socket(InetAddress.getLoopbackAddress(), port(server)));
		peer.handshake(identifier, name);
		return peer;
	}

	/** Waits on the socket for the server to connect to us, then shakes hands. */
	public static WirePeer accept(ServerSocket ss, String identifier, String name) throws Exception {
		ss.setSoTimeout(20000);
		WirePeer peer = new WirePeer(ss.accept());
		peer.handshake(identifier, name);
		return peer;
	}

	void handshake(String identifier, String name) throws Exception {
		JSONObject hand = new JSONObject();
		if (identifier != null) hand.put("identifier", identifier);
		hand.put("name", name);
		hand.put("device", "laptop");
		send(hand, null);
		theirHandshake = readJson();
	}

	public void send(JSONObject json, byte[] data) throws IOException {
		out.write(json.toString().getBytes("UTF-8"));
		out.write(0);
		if (data != null) out.write(data);
		out.flush();
	}

	/** The next JSON message, with keep-alive zero bytes skipped; null at the end of the stream. */
	public JSONObject readJson() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + 20000;
		int b;
		while ((b = in.read()) != -1) {
			if (System.currentTimeMillis() > end) throw new IOException("no message in 20 s");
			if (b == 0) {
				if (buf.size() > 0) return new JSONObject(buf.toString("UTF-8"));
				continue;
			}
			buf.write(b);
		}
		return null;
	}

	public byte[] readBytes(int length) throws IOException {
		byte[] data = new byte[length];
		new DataInputStream(in).readFully(data);
		return data;
	}

	public void close() throws IOException {
		sock.close();
	}
}
