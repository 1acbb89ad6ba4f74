package com.pelvora.Flick.Network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.pelvora.Flick.API.Flick;
import com.pelvora.Flick.API.FlickRemoteObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FlickServer extends Service{
	final Messenger messenger=new Messenger(new FlickServerIncomingHandler(this));

	Vector<FlickPeerConnection> connectingPeers=new Vector<FlickPeerConnection>(); //peers we are connecting to
	Vector<FlickPeer> peers=new Vector<FlickPeer>(); //peers we are connected to
	Vector<FlickObject> objects=new Vector<FlickObject>(); //objects that the user may be able to interact with
	Vector<Messenger> clients=new Vector<Messenger>(); //bound UI clients
	
	Vector<FlickConnectionSource> connectionSources=new Vector<FlickConnectionSource>(); //connection sources for this server
	
	Vector<TransferProgress> transfers=new Vector<TransferProgress>(); //transfer progresses
	
	/**
	 * Numeric JSON fields may arrive as strings or as any boxed number type. Null and unknown
	 * types give 0.
	 */
	int parseInt(Object o){
		if(o==null) return 0;
		if(o.getClass().isAssignableFrom(String.class)) return Integer.parseInt((String)o);
		else if(o.getClass().isAssignableFrom(Integer.class)) return (Integer)o;
		else if(o.getClass().isAssignableFrom(Long.class)) return ((Long)o).intValue();
		else if(o.getClass().isAssignableFrom(Double.class)) return ((Double)o).intValue();
		else if(o.getClass().isAssignableFrom(Float.class)) return ((Float)o).intValue();
		else return 0;
	}
	/**
	 * Same conversion as parseInt, but to float. Null and unknown types give 0.
	 */
	float parseFloat(Object o){
		if(o==null) return 0.0f;
		if(o.getClass().isAssignableFrom(String.class)) return Float.parseFloat((String)o);
		else if(o.getClass().isAssignableFrom(Integer.class)) return (Integer)o;
		else if(o.getClass().isAssignableFrom(Long.class)) return ((Long)o).floatValue();
		else if(o.getClass().isAssignableFrom(Double.class)) return ((Double)o).floatValue();
		else if(o.getClass().isAssignableFrom(Float.class)) return (Float)o;
		else return 0.0f;
	}
	
	void loadFromDisk(){
		try{
			//Try to load from disk
			File externalStorageHome=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File internalStorageHome=getFilesDir();
		
			//Make a list
			Vector<File> folders=new Vector<File>();
			// Both storage roots are listed before any folder is read. If either listing fails,
			// the outer catch ends the whole load.
			for(File f : externalStorageHome.listFiles()) folders.add(f);
			for(File f : internalStorageHome.listFiles()) folders.add(f);
			
			//Enumerate each folder in the folder list
			for(File folder : folders){
				//Try getting objects
				try{
					//Make sure there's an Info.json
					File infoFile=new File(folder, "Info.json");
					// Entries without an Info.json, including plain files, are skipped.
					if(!infoFile.exists()) continue;
				
					//Read the file's data
					FileInputStream str=new FileInputStream(infoFile);
					ByteArrayOutputStream data=new ByteArrayOutputStream();
					byte[] buffer=new byte[1024];
					while(true){
						int read=str.read(buffer);
						if(read<=0) break;
						data.write(buffer,0,read);
					}
					str.close();
				
					//Get object's metadata
					JSONObject metadata=(JSONObject)new JSONTokener(new String(data.toByteArray(),"UTF-8")).nextValue();
				
					//Create an object
					FlickObject object=new FlickObject();
					object.server=this;
					object.state=FlickRemoteObject.OBJSTATE_READY;
					// org.json's get throws on a missing key, and the per-folder catch then skips
					// that folder only.
					object.identifier=(String)metadata.get("identifier");
					object.creator=(String)metadata.get("creator");
					object.flickedFrom=(String)metadata.get("flickedFrom");
					object.name=(String)metadata.get("name");
					// The data file sits in the object's folder under the object's name.
					object.dataFile=new File(folder,object.name);
					object.ratio=parseFloat(metadata.get("ratio"));
					object.width=parseInt(metadata.get("width"));
					object.posX=parseInt(metadata.get("posX"));
					object.posY=parseInt(metadata.get("posY"));
					// Only a stored value of 1 counts as locked.
					object.locked=parseInt(metadata.get("locked"))==1;
					if(metadata.get("autodestruct")!=null) object.setAutodestruct(parseInt(metadata.get("autodestruct")));
					objects.add(object);
				}catch(Exception e){ e.printStackTrace(); }
			}
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	//Gets the name of this device
	public String getDisplayName(){ 
		// "Android Device" is used until a display name has been saved.
		return getSharedPreferences("prefs",MODE_PRIVATE).getString("displayName","Android Device");
	}
	
	//Get our identifier
	public String ourIdentifier(){
		// The identifier is created once with a random UUID and stored in the app's preferences, so
		// later calls, also after a restart, return the same value.
		SharedPreferences prefs=getSharedPreferences("prefs",MODE_PRIVATE);
		String ret=prefs.getString("identifier",null);
		if(ret!=null) return ret;
		
		//We don't have an identifier, now we will
		ret=UUID.randomUUID().toString();
		prefs.edit().putString("identifier",ret).commit();
		return ret;
	}

	//Message handling
	Toast lastToast=null;
	Timer shutdownTimer=null;

	//Add file data
	void addFileData(Uri uri,String filename) throws IOException{
		//Get fields
		InputStream str=null;
		int len=0;
		
		//CONTENT
		if(uri.getScheme().equalsIgnoreCase("content")){
			str=getContentResolver().openInputStream(uri);
			//We don't know the length, simply wait
		}
		
		//FILE
		else if(uri.getScheme().equalsIgnoreCase("file")){
			File f=new File(uri.getPath());
			len=(int)f.length();
			str=new FileInputStream(f);
		}
		
		//UNKNOWN
		else return;
		
		//Create a FlickObject
		FlickObject object=new FlickObject();
		object.server=this;
		object.name=filename;
		object.creator=ourIdentifier();
		object.ratio=1.0f;
		object.width=256;
		object.state=FlickRemoteObject.OBJSTATE_READY;
		// The object is saved before it is listed or announced to the UI.
		object.save(); //Now it has been saved
		
		//Enumerate it
		objects.add(object);
		
		//Send it to the UI
		{
			Bundle data=new Bundle();
			data.putString("id",object.getIdentifier());
			data.putString("name",object.getName());
			data.putString("creator",object.creator);
			data.putInt("state",FlickRemoteObject.OBJSTATE_RECEIVING);
			data.putInt("total",object.incomingLen);
			data.putBoolean("createdByUs",true);
			data.putInt("width",object.getWidth());
			data.putFloat("ratio",object.getRatio());
			data.putString("datafile",object.getDataFile().getAbsolutePath());
			Message uimsg=new Message();
			uimsg.what=Flick.MSG_GOTOBJECT;
			uimsg.setData(data);
			sendMessage(uimsg);
		}
		
		//Start data TX
		object.willGetDataOfLength(len);
		
		//Send all data
		byte[] buffer=new byte[8192];
		while(true){
			int rd=str.read(buffer,0,buffer.length);
			if(rd<=0) break;
			object.gotData(Arrays.copyOfRange(buffer,0,rd),false);
		}
		
		//Signal the end of the data
		object.gotData(Arrays.copyOfRange(buffer,0,0),true);
		
		//Clean up
		str.close();
	}

	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;

		// If either dimension exceeds the request, the rounded ratios are taken and the smaller
		// one wins. For example, 4000x3000 with a 1024 box gives round(3.91)=4 and round(2.93)=3,
		// so the sample size is 3.
		if (height > reqHeight || width > reqWidth) {
			//Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			//Choose the smallest ratio as inSampleSize value, this will guarantee
			//a final image with both dimensions larger than or equal to the
			//requested height and width.
			inSampleSize = Math.min(heightRatio, widthRatio);
		}

		return inSampleSize;
	}
		
	//Add image data
	void addImageData(Uri uri,String filename) throws IOException{
		//Get fields
		InputStream str=null;
		float ratio=1.0f;
		long len=0;
		int width=0;
		int height=0;
		
		//CONTENT
		if(uri.getScheme().equalsIgnoreCase("content")){
			//Decode bitmap info
			BitmapFactory.Options options=new BitmapFactory.Options();
			// Only the dimensions are read here. That consumes the stream, so a fresh stream is
			// opened below for the real data.
			options.inJustDecodeBounds=true;
			InputStream tmpStr=getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(tmpStr,null,options);
			width=options.outWidth;
			height=options.outHeight;
			// The ratio is height over width, so 1920x1080 gives 0.5625.
			ratio=(float)height/(float)width;
			tmpStr.close();
			//Start counting it
			str=getContentResolver().openInputStream(uri);
			// For content URIs the length is not known, so 1 is announced.
			len=1;
		}
		
		//FILE
		else if(uri.getScheme().equalsIgnoreCase("file")){
			File f=new File(uri.getPath());
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(uri.getPath(),options);
			width=options.outWidth;
			height=options.outHeight;
			ratio=(float)height/(float)width;
			str=new FileInputStream(f);
			len=f.length();
		}
		
		//UNKNOWN
		else return;
		
		//Determine the maximum size for the chosen quality, if the image exceeds it
		SharedPreferences prefs=getSharedPreferences("prefs",MODE_PRIVATE);
		int maxSize=0;
		// Quality 0, 1 and 2 cap the longer side at 512, 1024 and 2048. Any other value, or an
		// image already within the cap, leaves maxSize at 0, and the original bytes are sent
		// unchanged.
		if(prefs.getInt("imageQuality",0)==0 && (width>512 || height>512)) maxSize=512;
		else if(prefs.getInt("imageQuality",0)==1 && (width>1024 || height>1024)) maxSize=1024;
		else if(prefs.getInt("imageQuality",0)==2 && (width>2048 || height>2048)) maxSize=2048;
		
		//Do the actual scaling
		if(maxSize>0){
			//Make new image options
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize=calculateInSampleSize(width,height,maxSize,maxSize);
			
			//Decode the bitmap into a scaled size
			Bitmap resized=BitmapFactory.decodeStream(str,null,options);
			
			//Compress it into a JPEG
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// Scaled images are always re-encoded as JPEG at quality 50, which is why the
			// extension is replaced below.
			resized.compress(Bitmap.CompressFormat.JPEG,50,baos);
			str.close();
			str=new ByteArrayInputStream(baos.toByteArray());
			// The announced length becomes the size of the re-encoded JPEG, not the size of the
			// source.
			len=baos.size();
			
			//Fix filename
			resized.recycle();
			// The name has a dot here because addData only sends names ending in an image
			// extension to this method.
			filename=filename.substring(0,filename.lastIndexOf("."))+".jpg";
		}
		
		//Create a FlickObject
		FlickObject object=new FlickObject();
		object.server=this;
		object.name=filename;
		object.creator=ourIdentifier();
		object.ratio=ratio;
		object.width=300;
		object.state=FlickRemoteObject.OBJSTATE_READY;
		object.save();
				
		//Enumerate it
		objects.add(object);
				
		//Send it to the UI
		{
			Bundle data=new Bundle();
			data.putString("id",object.getIdentifier());
			data.putString("name",object.getName());
			data.putString("creator",object.creator);
			data.putInt("state",FlickRemoteObject.OBJSTATE_RECEIVING);
			data.putInt("total",object.incomingLen);
			data.putBoolean("createdByUs",true);
			data.putInt("width",object.getWidth());
			data.putFloat("ratio",object.getRatio());
			data.putString("datafile",object.getDataFile().getAbsolutePath());
			Message uimsg=new Message();
			uimsg.what=Flick.MSG_GOTOBJECT;
			uimsg.setData(data);
			sendMessage(uimsg);
		}
		
		//Start data TX
		object.willGetDataOfLength((int)len);
		
		//Send all data
		byte[] buffer=new byte[1024*32];
		while(true){
			int rd=str.read(buffer);
			if(rd<=0) break;
			object.gotData(Arrays.copyOfRange(buffer,0,rd),false);
		}
		
		//Signal the end of the data
		object.gotData(new byte[0],true);
		
		//Clean up
		str.close();
	}

	//Add external data (potentially with work)
	public void addData(final Uri uri){
		//Determine file name
		String temp_name=uri.getLastPathSegment();
		
		//For content, add extension
		if(uri.getScheme().equalsIgnoreCase("content") && !temp_name.contains(".")) temp_name=uri.getLastPathSegment()+"."+MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
		
		Log.e("URI",uri.toString());
		
		//URI used for reading the data
		Uri readUri=uri;
		
		//Get actual paths
		try{
			// When the media store gives a file path, the data is read from that file and the
			// file's name is used. If the query throws, only the display name is taken and the
			// content URI is kept.
			String[] proj={MediaStore.Images.Media.DATA};
			Cursor cur=getApplicationContext().getContentResolver().query(uri,proj,null,null,null);
			if(cur!=null && cur.getCount()>0){
				cur.moveToFirst();
				//Get data path
				String path=cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
				//Use it
				File file=new File(path);
				readUri=Uri.fromFile(file);
				temp_name=file.getName();
			}
			if(cur!=null) cur.close();
		}catch(Exception e){
			//Get name instead
			try{
				String[] proj={MediaStore.Images.Media.DISPLAY_NAME};
				Cursor cur=getApplicationContext().getContentResolver().query(uri,proj,null,null,null);
				if(cur!=null && cur.getCount()>0){
					cur.moveToFirst();
					temp_name=cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				}
				if(cur!=null) cur.close();
			}catch(Exception ee){
				//Keep the name we already have
			}
		}
		final String name=temp_name;
		final Uri finalUri=readUri;
		
		//Start thread
		new Thread("Add data URI"){
			@Override
			public void run(){
				//Wrapper
				try{
					//Check filename
					String lowercaseName=name.toLowerCase(Locale.ENGLISH);
					// The extension is matched case-insensitively. Only these extensions take the
					// scaling path; everything else is sent as raw file data.
					if(lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") || lowercaseName.endsWith(".gif") || lowercaseName.endsWith(".tiff") || lowercaseName.endsWith(".png") || lowercaseName.endsWith(".bmp")){
						//MUST BE AN IMAGE
						addImageData(finalUri,name);
					}else{
						//UNKNOWN FILE TYPE
						addFileData(finalUri,name);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	//Get objects
	public Vector<FlickObject> getObjects(){ return objects; }
	
	//We can bind to this!
	@Override
	public IBinder onBind(Intent intent){ return messenger.getBinder(); }
	
	//Started up
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		maybeShutdown();
		// Starting the service also arms the shutdown check, so an unused start still ends after
		// the timeout. START_STICKY asks the system to restart the service if it is killed.
		return START_STICKY;
	}
	
	//Create 
	@Override
	public void onCreate(){
		//Load objects from disk
		loadFromDisk();
		
		//Connect to devices on LAN
		{
			LocalNetworkConnectionSource obj=new LocalNetworkConnectionSource();
			obj.server=this;
			obj.start();
			connectionSources.add(obj);
		}
		
		//Discovery API connection source
		{
			FlickConnectionSource obj=new FlickDiscoveryConnectionSource();
			obj.server=this;
			obj.start();
			connectionSources.add(obj);
		}
	}
	
	//Destroy
	@Override
	public void onDestroy(){ 
		//Close all connections
		while(connectingPeers.size()>0){
			FlickPeerConnection obj=connectingPeers.get(0);
			try{ obj.sock.close(); }catch(Exception e){ }
			connectingPeers.remove(obj);
		}
		while(peers.size()>0){
			FlickPeer obj=peers.get(0);
			obj.disconnect();
			peers.remove(obj);
		}
		
		//Stop all connection sources
		for(FlickConnectionSource conn : connectionSources) conn.stop();
		
		//Destroy all objects
		for(FlickObject obj : objects) obj.destroy();
		
		if(shutdownTimer!=null) shutdownTimer.cancel();
	}
	
	//Send message to clients
	public void sendMessage(Message msg){
		// Iterates backwards so that removing a client whose send failed does not skip the next
		// one. Each client gets its own copy, since a Message can be queued only once.
		for(int i=clients.size()-1;i>=0;i--){
			Messenger m=clients.get(i);
			try{
				m.send(Message.obtain(msg));
			}catch(RemoteException e){ clients.remove(m); }
		}
	}
	
	//Show a toast and log the message
	public void msg(String what){
		try{
			if(lastToast!=null) lastToast.cancel();
			lastToast=Toast.makeText(getApplicationContext(),what,Toast.LENGTH_LONG);
			lastToast.show();
		}catch(Exception e){ }
		Log.d("FlickService",what);
	}
	
	//After some timeout, check if we can die
	public void maybeShutdown(){
		//Check if we have clients
		SharedPreferences prefs=getSharedPreferences("prefs",MODE_PRIVATE);
		// Shutdown is considered only when no UI client is bound, no transfer is running and the
		// "backgroundService" preference is 0.
		if(clients.size()==0 && transfers.size()==0 && prefs.getInt("backgroundService",0)==0){
			Log.d("FlickService","Thinking about dying...");
			
			//Prepare a new shutdown timer
			if(shutdownTimer!=null) shutdownTimer.cancel();
			shutdownTimer=new Timer("Flick Service shutdown timer");
			shutdownTimer.schedule(new TimerTask(){
				@Override
				public void run(){
					SharedPreferences prefs=getSharedPreferences("prefs",MODE_PRIVATE);
					// The same test is repeated when the timer fires, because clients or transfers
					// may have appeared during the 15 second wait.
					if(clients.size()==0 && transfers.size()==0 && prefs.getInt("backgroundService",0)==0){
						Log.d("FlickService","Dying");
						stopSelf();
					}else{
						Log.d("FlickService","Decided not to die...");
					}
				}
			},15000);
		}
	}
}
