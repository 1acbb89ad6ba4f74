/*
 * Holds one transferred item: its metadata fields, a data file in a folder named after its
 * identifier, and an Info.json file beside it that save writes. Incoming bytes arrive through
 * willGetDataOfLength followed by gotData calls. These write to the data file and post state
 * messages to the server. setAutodestruct starts a one-second countdown that deletes the object
 * when it reaches zero. Both delete and saveLocally post MSG_OBJECTDELETED and remove the object
 * from server.objects; saveLocally first copies the data file into a Download folder.
 */
package com.pelvora.Flick.Network;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.widget.Toast;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class FlickObject {

	public FlickServer server = null;
	
	public int state = 0;
	
	
	public int width = 300;
	public float ratio = 1;
	public String name = "", identifier = "", flickedFrom = "", creator = "";
	public int autodestruct = -1;
	public Timer autodestructTimer = null;
	
	public int posX = -1, posY = -1;
	public boolean locked = false;
	
	
	public String getName() {
		return name;
	}
	public float getRatio() {
		return ratio;
	}
	public int getWidth() {
		return width;
	}
	public int getAutodestruct() {
		return autodestruct;
	}
	public String getIdentifier() {
		// The identifier is created on first use and saved straight away. It also names the data
		// folder, so it must not change after getDataFile has run.
		if (identifier.length() == 0) {
			identifier = UUID.randomUUID().toString();
			save();
		}
		return identifier;
	}
	
	public void setAutodestruct(int a) {
		// Zero or negative values are ignored, so the -1 default, meaning no countdown, can't be
		// set again here.
		if (a <= 0)
			return;
		autodestruct = a;
		save();
		if (autodestructTimer != null)
			autodestructTimer.cancel();
		autodestructTimer = new Timer();
		// The first tick comes after one second, then one every second. For a = 3, ticks post the
		// values 2 and 1, and the third tick reaches 0 and deletes the object.
		autodestructTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				_autodestructTick();
			}
		}, 1000, 1000);
	}
	
	void _autodestructTick() {
		autodestruct--;
		if (autodestruct <= 0) {
			delete();
		} else {
			Message msg = new Message();
			msg.what = Flick.MSG_AUTODESTRUCTCHANGED;
			msg.obj = getIdentifier();
			msg.arg1 = autodestruct;
			server.sendMessage(msg);
		}
	}
	
	public void save() {
		// Names ending in .vcf are forced to width 300 and ratio 0.5 on every save, whatever was
		// set before.
		if (getName().toLowerCase(Locale.ENGLISH).endsWith(".vcf")) {
			width = 300;
			ratio = 0.5f;
		}
			
		try {
			JSONObject j = new JSONObject();
			j.put("identifier", getIdentifier());
			j.put("name", getName());
			j.put("width", getWidth());
			j.put("posX", posX);
			j.put("posY", posY);
			j.put("flickedFrom", flickedFrom);
			j.put("creator", creator);
			j.put("width", getWidth());
			j.put("ratio", getRatio());
			j.put("autodestruct", getAutodestruct());
			j.put("locked", locked ? 1 : 0);
			String jString = j.toString();
			// Info.json is written beside the data file, so getDataFile, which also creates the
			// folder, has to resolve first.
			File file = new File(getDataFile().getParentFile(), "Info.json");
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(jString.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void sendComplete() { }
	public void sendFailed() { }
	
	// Data
	File dataFile = null;
	/**
	 * The result is cached on first use, so later changes to name or identifier do not move the
	 * file.
	 */
	public File getDataFile() {
		if (dataFile != null)
			return dataFile;
		
		// We use external storage if possible, otherwise we use internal
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = server.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			f = new File(f, pathComponent(getIdentifier()));
			f.mkdirs();
			dataFile = new File(f, pathComponent(getName()));
		} else {
			File f = server.getFilesDir();
			f = new File(f, pathComponent(getIdentifier()));
			f.mkdirs();
			dataFile = new File(f, pathComponent(getName()));
			return dataFile;
		}
		return dataFile;
	}
	
	/**
	 * Both slash kinds become underscores, and "." or ".." become "_" or "__". For example
	 * "a/b.txt" becomes "a_b.txt", so each name stays a single component under its parent folder.
	 */
	private static String pathComponent(String s) {
		String n = s.replace('/', '_').replace('\\', '_');
		if (n.equals(".") || n.equals(".."))
			n = n.replace('.', '_');
		return n;
	}
	
	int incomingLen;
	int incomingPos;
	FileOutputStream incomingData;



	/**
	 * Must be called before gotData, because it opens the output stream and resets both counters
	 * that gotData uses to detect the end.
	 */
	void willGetDataOfLength(int len) {
		try {
			incomingData = new FileOutputStream(getDataFile());
		} catch (IOException e) {
			e.printStackTrace();
		}
		incomingLen = len;
		incomingPos = 0;
	}

	void gotData(byte[] data) throws IOException {
		// The end is inferred from the counters. With len 1000, 600 bytes already written and a
		// 400-byte chunk, 600 + 400 >= 1000, so this chunk is the last.
		gotData(data, incomingPos + data.length >= incomingLen);
	}

	void gotData(byte[] data, boolean atEnd) throws IOException {
		incomingData.write(data);
		incomingPos += data.length;
		
		// Report progress
		Message m = new Message();
		m.what = Flick.MSG_STATECHANGE;
		m.obj = getIdentifier();
		m.arg1 = FlickRemoteObject.OBJSTATE_RECEIVING;
		m.arg2 = incomingPos;
		server.sendMessage(m);
		
		// Only the final chunk closes the stream, reports READY and updates state; earlier chunks
		// report RECEIVING with the byte count so far.
		if (atEnd) {
			incomingData.close();
			incomingData = null;
			m = new Message();
			m.what = Flick.MSG_STATECHANGE;
			m.obj = getIdentifier();
			m.arg1 = FlickRemoteObject.OBJSTATE_READY;
			m.arg2 = incomingPos;
			server.sendMessage(m);
			state = FlickRemoteObject.OBJSTATE_READY;
		}
	}
	
	public void delete() {
		if (autodestructTimer != null) {
			autodestructTimer.cancel();
			autodestructTimer = null;
		}
		// Files are removed before their folder, because the folder can only be deleted once it is
		// empty.
		new File(getDataFile().getParentFile(),"Info.json").delete();
		getDataFile().delete();
		getDataFile().getParentFile().delete();
		
		Message m = new Message();
		m.what = Flick.MSG_OBJECTDELETED;
		m.obj = getIdentifier();
		server.sendMessage(m);
		
		server.objects.remove(this);
	}
	
	public void saveLocally() {
		if (autodestructTimer != null) {
			autodestructTimer.cancel();
			autodestructTimer = null;
		}
		
		Message m = new Message();
		m.what = Flick.MSG_OBJECTDELETED;
		m.obj = getIdentifier();
		server.sendMessage(m);
		
		// The object leaves the server list before copying. The source files are deleted below only
		// once the copy has succeeded; after a failed copy they stay and load again at the next
		// start.
		server.objects.remove(this);
		
		File fin = getDataFile();

		// Copy this file to the downloads folder
		File extDir = null;
		// This local variable shadows the state field; it only holds the storage state string.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			extDir = Environment.getExternalStorageDirectory();
		} else {
			// Fall back to internal
			extDir = Environment.getDataDirectory();
		}
		
		File d = new File(extDir, "Download");
		d.mkdirs();
		
		File f;
		String fileName = fin.getName();
		// The name is split at its first dot. "photo.tar.gz" gives name "photo" and extension
		// "tar.gz", and clashes become "photo (1).tar.gz", "photo (2).tar.gz" and so on.
		if (fileName.contains(".")) {
			String name = fileName.substring(0, fileName.indexOf("."));
			String ext = fileName.substring(fileName.indexOf(".")+1);
			int id = 1;
			f = new File(d, fileName);
			while (f.exists()) {
				f = new File(d, name + " (" + id + ")." + ext);
				id++;
			}
		} else {
			int id = 1;
			f = new File(d, fileName);
			while (f.exists()) {
				f = new File(d, fileName + " (" + id + ")");
				id++;
			}
		}
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			f.createNewFile();
			fis = new FileInputStream(fin);
			fos = new FileOutputStream(f);
			byte[] buf = new byte[1024 * 256];
			while (true) {
				int nread = fis.read(buf);
				if (nread <= 0)
					break;
				fos.write(buf, 0, nread);
			}
			fis.close();
			fos.close();
			
			// Broadcast!
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(f));
			server.sendBroadcast(intent);
		} catch (Exception e) {
			// On failure, both streams are closed, the partial copy is deleted and a failure toast
			// is shown. The early return keeps the source files in place.
			e.printStackTrace();
			try {
				if (fis != null) fis.close();
				if (fos != null) fos.close();
			} catch (IOException ee) { }
			f.delete();
			Toast.makeText(server, name + " could not be saved to your Download folder", Toast.LENGTH_SHORT).show();
			return;
		}
		
		new File(getDataFile().getParentFile(),"Info.json").delete();
		getDataFile().delete();
		getDataFile().getParentFile().delete();
		
		Toast.makeText(server, name + " saved to your Download folder", Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Only stops the countdown; the files and the server list entry are left as they are.
	 */
	void destroy() {
		if (autodestructTimer != null)
			autodestructTimer.cancel();
	}
}
