/*
 * Makes this device reachable by peers and finds peers on the local network. start opens a
 * listening socket on a free port and runs a low-priority accept loop on its own thread. It then
 * publishes an FDP service that advertises that port, and browses for services of the same type.
 * Each accepted socket and each service ping becomes a FlickPeerConnection, which is added to
 * server.connectingPeers and started. stop closes the socket, which makes the blocked accept throw
 * and ends the loop, and then stops publishing and browsing.
 */
package com.pelvora.Flick.Network;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FlickDiscoveryConnectionSource extends FlickConnectionSource implements FDPServiceBrowser.FDPServiceBrowserListener {
	ServerSocket ssock = null;
	FDPService service = null;
	FDPServiceBrowser serviceBrowser = null;
	
	void start() {
		try {
			// A second start while the socket is open does nothing, so no second loop or second
			// publication is created.
			if (ssock != null)
				return;
			// Port 0 lets the system choose a free port; the chosen number is read back below and
			// published as fdp.port.
			ssock = new ServerSocket(0);
			Thread t = new Thread(new Runnable() {
				public void run() {
					_socketLoop();				
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			
			// Start FDP
			this.service = new FDPService();
			service.serviceID=server.ourIdentifier();
			service.serviceFields.put("fdp.type","tcp/flick-service");
			service.serviceFields.put("fdp.name","Flick Service - " + server.getDisplayName());
			service.serviceFields.put("fdp.port",""+ssock.getLocalPort());
			service.serviceFields.put("name",server.getDisplayName());
			service.serviceFields.put("type", "phone");
			service.publish(server);
			
			// And detect peers!
			serviceBrowser = new FDPServiceBrowser();
			serviceBrowser.searchServiceFields.put("fdp.type","tcp/flick-service");
			serviceBrowser.setListener(this);
			serviceBrowser.browse(server);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void _socketLoop() {
		try {
			// The loop ends when stop sets ssock to null, or when accept throws because the socket
			// was closed.
			while (ssock != null) {
				Socket sock = ssock.accept();
				server.msg("FDP: Socket accepted");
				FlickPeerConnection conn = new FlickPeerConnection(sock);
				server.connectingPeers.add(conn);
				conn.server = server;
				conn.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	void stop() {
		if (ssock != null) {
			try {
				ssock.close();
			} catch (Exception e) {	}
			ssock = null;
		}
		service.stop();
		service = null;
		serviceBrowser.stop();
		serviceBrowser = null;
	}


	boolean isRunning() {
		return (ssock != null);
	}

	@Override
	public void onServicePing(FDPServiceBrowser browser, FDPService service) {	
		// Attempt to connect
		int port = service.getServiceFieldAsInt("fdp.port");
		server.msg("FDP: Service resolved");
		FlickPeerConnection conn = new FlickPeerConnection(service.getAddresses().toArray(new InetAddress[0]), port);
		server.connectingPeers.add(conn);
		conn.server = server;
		conn.start();
	}

	@Override
	public void onServiceAdded(FDPServiceBrowser browser, FDPService service) {	}

	@Override
	public void onServiceRemoved(FDPServiceBrowser browser, FDPService service) { }

	@Override
	public void onServiceUpdated(FDPServiceBrowser browser, FDPService service) { }
}
