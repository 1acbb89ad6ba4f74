/*
 * Tracks one transfer as an Android notification and keeps itself in server.transfers while the
 * transfer lasts. Callers set the title, text, ticker and length, then report progress, which
 * redraws an ongoing notification at most about once a second. done() replaces it with a
 * dismissable final notification, and remove() cancels it. Both of these end calls take the
 * transfer out of the list and call server.maybeShutdown().
 */
package com.pelvora.Flick.Network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvora.Flick.R;
import com.pelvora.Flick.UI.MainActivity;

public class TransferProgress
{
	/**
	 * Shared counter from which each instance takes its own notification id, starting at 2000, so
	 * later updates replace the same notification.
	 */
	static int lastId = 2000;
	FlickServer server = null;
	
	int id = 0;
	
	String title = "";
	String text = "";
	String ticker = "";
	
	int progress = 0;
	int length = 0;
	
	long lastProgressUpdate = 0;
	
	Intent intent = null;
	
	NotificationManager notificationManager = null;
	
	boolean alertUser = true;
	
	public TransferProgress(FlickServer srv)
	{
		server = srv;
		server.transfers.add(this);
		id = lastId++;
		intent = new Intent(server, MainActivity.class);
		
		notificationManager = (NotificationManager)server.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void setAlertUser(boolean a)
	{
		alertUser = a;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setTicker(String tick)
	{
		ticker = tick;
	}
	
	public void setLength(int len)
	{
		length = len;
	}
	
	public void setProgress(int prog)
	{
		progress = prog;
		// A report less than 1000 ms after the last shown one only stores the value; the first
		// call always shows, because lastProgressUpdate starts at 0.
		if (System.currentTimeMillis() - lastProgressUpdate > 1000)
		{
			show();
			lastProgressUpdate = System.currentTimeMillis();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void show()
	{
		Notification.Builder not = new Notification.Builder(server)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(text)
				.setContentInfo(formatSize(length))
				.setOnlyAlertOnce(true)
				.setTicker(ticker)
				.setOngoing(true);
		
		try
		{
			// A NoSuchMethodError is caught so that the notification still appears, without a bar,
			// where the builder lacks setProgress.
			not.setProgress(length, progress, false);
		}
		catch (NoSuchMethodError e) {}
		
		if (alertUser)
		{
			// Sound and vibration defaults apply only when alerting is on and no client is bound.
			if (server.clients.size() == 0)
				not.setDefaults(Notification.DEFAULT_ALL);
		}
		
		notificationManager.notify(id, not.getNotification());
	}
	
	@SuppressWarnings("deprecation")
	public void done()
	{
		server.transfers.remove(this);
		Notification.Builder not = new Notification.Builder(server)
				.setContentTitle(title)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText(text)
				.setContentInfo(formatSize(length))
				.setOnlyAlertOnce(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setTicker(ticker)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(server, 0, intent, 4));
		notificationManager.notify(id, not.getNotification());
	
		server.maybeShutdown();
	}
	
	public void remove()
	{
		server.transfers.remove(this);
		notificationManager.cancel(id);
		server.maybeShutdown();
	}
	
	String formatSize(long size)
	{
		// Integer division truncates: 1536 gives "1 KB" and 5,000,000 gives "4 MB".
		if (size < 1024)
			return String.valueOf(size) + " B";
		else if (size < 1048576)
			return String.valueOf((size / 1024)) + " KB";
		else if (size < 1073741824)
			return String.valueOf((size / 1024 / 1024)) + " MB";
		else
			return String.valueOf((size / 1024 / 1024 / 1024)) + " GB";
	}
}
