/*
 * Runs a background thread that listens on a TCP socket, advertises it over mDNS, and discovers
 * services of the same type on the local Wi-Fi network. Each accepted socket and each resolved
 * service becomes a FlickPeerConnection that is added to server.connectingPeers and started. When
 * the socket is closed by stop() or by the connectivity receiver, accept throws and that round's
 * resources are torn down. After a pause the loop starts again, unless networkThread has been
 * cleared.
 */
package com.pelvora.Flick.Network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class LocalNetworkConnectionSource extends FlickConnectionSource implements ServiceListener
{
	/**
	 * Shared with LocalNetworkBroadcastReceiver and stop(), and each of them closes it to break
	 * the accept loop.
	 */
	ServerSocket ssock = null;
	/**
	 * Doubles as the running flag: null means stopped, and doRun checks it to decide whether to
	 * leave.
	 */
	Thread networkThread = null;
	LocalNetworkBroadcastReceiver rcvr = null;
	
	@Override
	boolean isRunning()
	{
		return networkThread != null;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	void start()
	{
		// A second start while running is ignored, so only one receiver and one thread are set up.
		if (networkThread != null)
			return;
		
		rcvr = new LocalNetworkBroadcastReceiver(this);
		IntentFilter filt = new IntentFilter();
		filt.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		server.registerReceiver(rcvr, filt);
		
		networkThread = new Thread("Flick local network thread")
			{
				public void run()
				{
					LocalNetworkConnectionSource.this.doRun();
				}
			};
		networkThread.start();
	}
	
	void doRun()
	{
		while (true)
		{
			WifiManager wm = (WifiManager)server.getSystemService(Context.WIFI_SERVICE);
			if (wm.getConnectionInfo() == null)
			{
				try
				{
					Thread.sleep(20000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (networkThread == null)
					return;
			}
			
			MulticastLock mcastLock = wm.createMulticastLock("flicksvc");
			mcastLock.acquire();
			
			JmDNS jmdns = null;
			try
			{
				// Port 0 lets the system pick a free port, which is then advertised in the service
				// record.
				ssock = new ServerSocket(0);
				
				final ServiceInfo info = ServiceInfo.create("_flicksvc._tcp.local.", "FlickService", ssock.getLocalPort(), "");
				
				int intaddr = wm.getConnectionInfo().getIpAddress();
				// getIpAddress packs the first octet into the low byte, so 0x0101A8C0 becomes
				// {0xC0, 0xA8, 0x01, 0x01}, that is 192.168.1.1.
				final byte[] byteaddr = new byte[]{(byte)(intaddr & 0xff), (byte)(intaddr >> 8 & 0xff), (byte)(intaddr >> 16 & 0xff), (byte)(intaddr >> 24 & 0xff)};
				
				Log.e("L", InetAddress.getByAddress(byteaddr).toString());
				try
				{
					// mDNS is bound to the Wi-Fi address first; if that fails, JmDNS picks its own
					// interface.
					jmdns = JmDNS.create(InetAddress.getByAddress(byteaddr));
					jmdns.registerService(info);
				}
				catch (Exception e)
				{
					jmdns = JmDNS.create();
					jmdns.registerService(info);
				}
				
				jmdns.addServiceListener("_flicksvc._tcp.local.", this);
				
				while (true)
				{
					// Blocks until a peer connects; the loop ends only when an exception is
					// thrown, normally because ssock was closed.
					Socket conn = ssock.accept();
					server.msg("Socket accepted");
					FlickPeerConnection peer = new FlickPeerConnection(conn);
		            server.connectingPeers.add(peer);
		            peer.server = server;
		            peer.start();
				}
			}
			catch (SocketException e)
			{
				//Normal; let's just go around again and create a new socket.
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The listening socket, mDNS and the multicast lock are torn down every round, so each
			// retry starts fresh.
			try
			{
				ssock.close();
			}
			catch (Exception e) { }
			if (jmdns != null)
			{
				jmdns.removeServiceListener("_flicksvc._tcp.local.", this);
				jmdns.unregisterAllServices();
				try
				{
					jmdns.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			mcastLock.release();
			
			try
			{
				Thread.sleep(5000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			if (networkThread == null)
				break;
		}
	}
	
	@Override
	void stop()
	{
		if (networkThread == null)
			return;
		
		// The field is cleared first so that the worker, after its teardown, sees it as stopped
		// and does not begin another round.
		networkThread = null;
		
		server.unregisterReceiver(rcvr);
		
		try
		{
			// Closing the socket makes the blocked accept throw, which sends doRun into its
			// teardown.
			ssock.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void serviceAdded(ServiceEvent ev)
	{
		server.msg("Service added");
		// A newly seen service is only named here; its addresses and port arrive later in
		// serviceResolved.
		ev.getDNS().requestServiceInfo(ev.getType(), ev.getName());
	}

	@Override
	public void serviceRemoved(ServiceEvent ev)
	{
	}

	@Override
	public void serviceResolved(ServiceEvent ev)
	{
		server.msg("Service resolved");
		// A resolved service gets an outgoing connection to its addresses and port, registered and
		// started the same way as an accepted socket.
		FlickPeerConnection peer = new FlickPeerConnection(ev.getInfo().getInetAddresses(), ev.getInfo().getPort());
		server.connectingPeers.add(peer);
        peer.server = server;
        peer.start();
	}
}
