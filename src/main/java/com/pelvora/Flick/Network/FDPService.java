/*
 * Advertises one service on a UDP multicast group and answers searches for it. publish takes a
 * Wi-Fi multicast lock and joins the group. It then starts a timer that sends an FDP-REGISTER
 * packet at once and every 240000 ms, and a low-priority thread that answers matching FDP-SEARCH
 * packets with the same packet. stop undoes this and sends FDP-REMOVE. A packet is a header line
 * with the command and service id, then lines of key: value. The browser also uses instances as
 * records of remote services, filling the id, fields, update time and addresses from received
 * packets.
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
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FDPService {
	public static String FDP_MULTICAST_IPv4 = "239.255.255.251";
	public static int FDP_MULTICAST_PORT = 4736;
	static Random randomGenerator = new Random();
	
	/**
	 * Volatile because the receive thread tests it as its loop condition while stop clears it from
	 * another thread.
	 */
	volatile MulticastSocket socket = null;
	WifiManager.MulticastLock mLock = null;
	
	/**
	 * An empty or null id is replaced by a 16-character random one when publish runs.
	 */
	public String serviceID = "";
	/**
	 * Keys should be lowercase, since getServiceField lowercases the name before lookup and
	 * received packets store lowercased keys.
	 */
	public HashMap<String,String> serviceFields = new HashMap<String, String>();
	InetAddress ipv4address = null;
	Timer timer = null;
	/**
	 * Milliseconds since the epoch when the browser last heard from this service; its expiry check
	 * measures from here.
	 */
	public long lastUpdateTime = 0;
	/**
	 * Sender addresses gathered from packets; getAddresses falls back to them only when there is
	 * no fdp.host field.
	 */
	ArrayList<InetAddress> autoAddresses = new ArrayList<InetAddress>();
	
	public static String randomString(int length){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < length; i++){
			// Each char is a digit or lowercase letter, so the id holds no space or colon that
			// would break the packet's header line or fields.
			sb.append(Character.forDigit(randomGenerator.nextInt(36), 36));
		}
		return sb.toString();
	}
	
	public void publish(Context context) throws IOException {
		if(socket != null) return;
		if(serviceID == null || serviceID.isEmpty()){
			serviceID = FDPService.randomString(16);
		}
		
		//Aquire multicast lock
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		mLock = wifi.createMulticastLock("FlickMulticastLock");
		mLock.acquire();
		
		//Create socket
		ipv4address = InetAddress.getByName(FDP_MULTICAST_IPv4);
		socket = new MulticastSocket(null);
		// Address reuse lets a service and a browser in one process bind the same port.
		socket.setReuseAddress(true);
		socket.setLoopbackMode(true);
		try {
			socket.bind(new InetSocketAddress(FDP_MULTICAST_PORT));
			socket.joinGroup(ipv4address);
		} catch(IOException e){
			// Releases the lock and socket, so a later publish can try again.
			stop();
			throw e;
		}
		
		//Timer (advertise every 4 minutes)
		timer = new Timer("FDPService advertise timer");
		// Delay 0 sends the first advertisement at once. Exceptions are caught here because an
		// uncaught one would end the Timer thread and with it every later advertisement.
		timer.schedule(new TimerTask(){
			public void run(){
				try{
					sendAdvertisement();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}, 0, 240000);
		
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
			// The remove packet and the close run off the calling thread, since Android forbids
			// network I/O on the main thread. Closing makes the blocked receive throw, which ends
			// the receive loop. The field is cleared at once, so a publish right after this one
			// opens a new socket.
			final MulticastSocket s = socket;
			socket = null;
			Thread t = new Thread(new Runnable(){
				public void run(){
					try {
						sendRemove(s);
						s.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(mLock != null){
			mLock.release();
			mLock = null;
		}
	}
	
	void sendAdvertisement() throws IOException {
		StringBuilder advertBuilder = new StringBuilder();
		// For id abc and one field name=x this builds FDP-REGISTER abc, a newline, then name: x.
		advertBuilder.append("FDP-REGISTER ").append(serviceID);
		for(String key : serviceFields.keySet()){
			advertBuilder.append('\n').append(key).append(": ").append(serviceFields.get(key));
		}
		byte[] bytes = advertBuilder.toString().getBytes("UTF-8");
		// The reply goes to the group rather than to the searcher, so every browser on the group
		// receives it.
		socket.send(new DatagramPacket(bytes, bytes.length, ipv4address, FDP_MULTICAST_PORT));
	}
	
	/**
	 * The socket is passed in because stop has already cleared the field by the time this runs.
	 */
	void sendRemove(MulticastSocket socket){
		try {
			String advert = "FDP-REMOVE " + serviceID;
			byte[] bytes = advert.getBytes("UTF-8");
			socket.send(new DatagramPacket(bytes, bytes.length, ipv4address, FDP_MULTICAST_PORT));
		} catch (Exception e1) {
			e1.printStackTrace();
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
				// Only searches are handled; register and remove packets are ignored here.
				if(line.startsWith("FDP-SEARCH ")){
					onSearchPacket(line, dgram.getSocketAddress());
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes an advertisement packet and converts the fields into a Map
	 */
	public static HashMap<String,String> fieldsFromPacket(String packet){
		HashMap<String,String> fields = new HashMap<String,String>();
		int index = 0;
		String line = "";
		for(String s : packet.split("\n")){
			// Only the first colon splits a line, so values may hold colons, and lines without
			// one, such as the header, are skipped; for example Name : a:b gives name mapped to
			// a:b, and a repeated key keeps its last value.
			index = s.indexOf(':');
			if(index < 0) continue;
			line = s.substring(0, index).trim().toLowerCase(Locale.ENGLISH);
			fields.put(line, s.substring(index + 1).trim());
		}
		return fields;
	}
	
	void onSearchPacket(String packet, SocketAddress remote){
		int index = packet.indexOf('\n');
		String servid;
		if(index < 0){
			servid = packet.substring("FDP-SEARCH ".length());
		} else {
			servid = packet.substring("FDP-SEARCH ".length(), index);
		}
		// The id after the prefix, up to the first newline, must be * or this service's own id.
		if(!servid.equals("*") && !servid.equals(serviceID)) return;
		//Convert packet into fields map
		HashMap<String,String> fields = fieldsFromPacket(packet);
		// Each field in the search must be present here with an equal value; a search with no
		// fields matches on its id alone.
		for(String key : fields.keySet()){
			if(!serviceFields.containsKey(key)
					|| !serviceFields.get(key).equals(fields.get(key))) return;
		}
		//Send advertisement
		try {
			sendAdvertisement();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getServiceField(String name){
		name = name.toLowerCase(Locale.ENGLISH);
		if(serviceFields.containsKey(name)) return serviceFields.get(name);
		return "";
	}
	
	public int getServiceFieldAsInt(String name){
		String f = getServiceField(name);
		try {
			return Integer.parseInt(f);
		} catch (Exception e) {
			// A missing or non-numeric field reads as 0.
			return 0;
		}
	}
	
	public void clearAddresses(){
		autoAddresses.clear();
	}
	
	public boolean addAddress(InetAddress address){
		// Returns true only for a new address, which the browser counts as an update.
		if(autoAddresses.contains(address)) return false;
		autoAddresses.add(address);
		return true;
	}
	
	public List<InetAddress> getAddresses(){
		String serviceAddresses = getServiceField("fdp.host");
		if(serviceAddresses != null && !serviceAddresses.isEmpty()){
			ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
			for(String s : serviceAddresses.split(" ")){
				try{
					addresses.add(InetAddress.getByName(s));
				} catch(Exception e){}
			}
			return addresses;
		}
		else{
			return autoAddresses;
		}
	}
}
