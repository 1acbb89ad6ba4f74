/*
 * Finds services on the same multicast group and keeps a list of the live ones. browse joins the
 * group and starts a timer that runs at once and then every 10000 ms. Each tick sends an
 * FDP-SEARCH when one is due and drops services past their expiry. A low-priority thread turns
 * FDP-REGISTER and FDP-REMOVE packets into adds, updates and removals. The single listener hears
 * of each change on the timer or receive thread while the browser's lock is held. stop closes the
 * socket, releases the lock and empties the list.
 */
package com.pelvora.Flick.Network;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Continuously scans to detect FDPService's
 */
public class FDPServiceBrowser {
	MulticastSocket socket = null;
	WifiManager.MulticastLock mLock = null;
	
	/**
	 * Empty or * accepts any service id; sendSearch turns an empty id into *.
	 */
	public String searchServiceID = "";
	/**
	 * Sent with each search and also required, key by key, in each accepted advertisement.
	 */
	public HashMap<String,String> searchServiceFields = new HashMap<String, String>();
	InetAddress ipv4address = null;
	Timer timer = null;
	
	/**
	 * Live services, changed under this object's lock except when stop clears the list.
	 */
	ArrayList<FDPService> services = new ArrayList<FDPService>();
	
	public interface FDPServiceBrowserListener {
		public void onServiceAdded(FDPServiceBrowser browser, FDPService service);
		public void onServiceUpdated(FDPServiceBrowser browser, FDPService service);
		public void onServicePing(FDPServiceBrowser browser, FDPService service);
		public void onServiceRemoved(FDPServiceBrowser browser, FDPService service);
	}
	
	FDPServiceBrowserListener listener = null;
	
	/**
	 * False makes the next timer tick send a search.
	 */
	boolean hasSentSearch = false;
	
	public void setListener(FDPServiceBrowserListener l){
		listener = l;
	}
	
	public void browse(Context context) throws IOException {
		if(socket != null){
			// A repeat call while running only rearms the search, so one is sent within the next
			// 10 s.
			hasSentSearch = false;
			return;
		}
		
		//Aquire multicast lock
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mLock = wifi.createMulticastLock("FlickMulticastLock");
		mLock.acquire();
		
		//Create multicast socket
		ipv4address = InetAddress.getByName(FDPService.FDP_MULTICAST_IPv4);
		socket = new MulticastSocket(null);
		socket.setReuseAddress(true);
		socket.setLoopbackMode(true);
		try {
			socket.bind(new InetSocketAddress(FDPService.FDP_MULTICAST_PORT));
			socket.joinGroup(ipv4address);
		} catch(IOException e){
			// Releases the lock and socket, so a later browse can try again.
			stop();
			throw e;
		}
		
		hasSentSearch = false;
		
		//Create timer (10 seconds)
		timer = new Timer("FDPService advertise timer");
		timer.schedule(new TimerTask(){
			public void run(){
				try{
					if(!hasSentSearch)
						sendSearch();
					// If the send throws, this line is skipped and the next tick tries again.
					hasSentSearch = true;
					checkExpiries();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}, 0, 10000);
		
		//Receive loop
		Thread t = new Thread(new Runnable(){
			public void run(){
				_receiveLoop();
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	public void stop(){
		if(socket != null){
			try {
				socket.close();
			} catch (Exception e) {}
			socket = null;
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(mLock != null){
			mLock.release();
			mLock = null;
		}
		// Services are dropped without onServiceRemoved calls.
		services.clear();
	}
	
	void sendSearch() throws IOException {
		if(searchServiceID == null || searchServiceID.isEmpty()){
			searchServiceID = "*";
		}
		StringBuilder advertBuilder = new StringBuilder();
		advertBuilder.append("FDP-SEARCH ").append(searchServiceID);
		for(String key : searchServiceFields.keySet()){
			advertBuilder.append('\n').append(key).append(": ").append(searchServiceFields.get(key));
		}
		byte[] bytes = advertBuilder.toString().getBytes("UTF-8");
		socket.send(new DatagramPacket(bytes, bytes.length, ipv4address, FDPService.FDP_MULTICAST_PORT));
	}
	
	// The timer and the receive thread both change services, so each change holds the lock.
	synchronized void checkExpiries(){
		for(int i = 0; i < services.size(); i++){
			FDPService service = services.get(i);
			long expiryTime = service.getServiceFieldAsInt("fdp.expires");
			// fdp.expires is in seconds; a missing, 0 or non-numeric value gives 1200. For
			// example, with 300, a service last heard from 301000 ms ago is removed, since 301000
			// >= 300000.
			if(expiryTime == 0) expiryTime = 1200;
			if(System.currentTimeMillis() - service.lastUpdateTime >= expiryTime * 1000){
				// Stepping i back keeps the element that slides into this slot from being skipped.
				services.remove(i--);
				if(listener != null) listener.onServiceRemoved(this, service);
			}
		}
	}
	
	void _receiveLoop(){
		try{
			byte[] bytes = new byte[4096];
			DatagramPacket dgram = new DatagramPacket(bytes, bytes.length);
			String line = "";
			while(socket != null){
				socket.receive(dgram);
				try{
					line = new String(dgram.getData(), dgram.getOffset(), dgram.getLength(), "UTF-8");
				} catch(Exception e){
					e.printStackTrace();
					continue;
				}
				if(line.startsWith("FDP-REGISTER ")){
					// A received UDP packet's socket address is an InetSocketAddress, so the cast
					// holds.
					onRegisterPacket(line, (InetSocketAddress)dgram.getSocketAddress());
				} else if(line.startsWith("FDP-REMOVE ")){
					onRemovePacket(line, (InetSocketAddress)dgram.getSocketAddress());
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	synchronized void onRegisterPacket(String packet, InetSocketAddress remote){
		int index = packet.indexOf('\n');
		String servid;
		if(index < 0){
			servid = packet.substring("FDP-REGISTER ".length());
		} else {
			servid = packet.substring("FDP-REGISTER ".length(), index);
		}
		// With a specific search id set, advertisements for other ids are ignored.
		if(searchServiceID != null && !searchServiceID.isEmpty()
				&& !searchServiceID.equals("*")
				&& !searchServiceID.equals(servid)) return;
		//Convert packet into fields map
		HashMap<String,String> fields = FDPService.fieldsFromPacket(packet);
		for(String key : searchServiceFields.keySet()){
			// Received keys are lowercased, so search field keys must be lowercase to match; extra
			// advertised fields do not matter.
			if(!fields.containsKey(key) || !fields.get(key).equals(searchServiceFields.get(key)))
				return;
		}
		//Try to find existing FDPService
		FDPService service = null;
		for(FDPService s : services){
			if(s.serviceID.equals(servid)){
				service = s;
				break;
			}
		}
		boolean didUpdate = false;
		if(service == null){
			service = new FDPService();
			service.serviceID = servid;
			service.serviceFields = fields;
			service.lastUpdateTime = System.currentTimeMillis();
			services.add(service);
			service.addAddress(remote.getAddress());
			// A new service gets both an add and a ping.
			if(listener != null) listener.onServiceAdded(this, service);
			if(listener != null) listener.onServicePing(this, service);
		}
		else{
			// fdp.update acts as a version: only a strictly larger number replaces the fields and
			// clears the addresses. For example, stored 3 and received 3 keeps the old fields,
			// while received 4 replaces them. Missing or non-numeric values count as 0.
			int stored = service.getServiceFieldAsInt("fdp.update");
			int received = 0;
			if(fields.containsKey("fdp.update")){
				try {
					received = Integer.parseInt(fields.get("fdp.update"));
				} catch (NumberFormatException e) {
					received = 0;
				}
			}
			if(received > stored){
				service.serviceFields = fields;
				service.clearAddresses();
				didUpdate = true;
			}
			service.lastUpdateTime = System.currentTimeMillis();
			// After a field update the cleared list takes the sender again, and a new sender
			// address alone also counts as an update.
			if(service.addAddress(remote.getAddress())) didUpdate = true;
			if(didUpdate && listener != null) listener.onServiceUpdated(this, service);
			// Every accepted advertisement from a known service ends in a ping, whether or not it
			// changed anything.
			if(listener != null) listener.onServicePing(this, service);
		}
	}
	
	synchronized void onRemovePacket(String packet, SocketAddress remote){
		int index = packet.indexOf('\n');
		String servid;
		if(index < 0){
			servid = packet.substring("FDP-REMOVE ".length());
		} else {
			servid = packet.substring("FDP-REMOVE ".length(), index);
		}
		//Try to find existing FDPService
		FDPService service = null;
		for(FDPService s : services){
			if(s.serviceID.equals(servid)){
				service = s;
				break;
			}
		}
		if(service == null) return;
		// Only the id decides which record goes; the sender address plays no part.
		services.remove(service);
		if(listener != null) listener.onServiceRemoved(this, service);
	}
}
