/*
 * Static helpers that launch other apps through Intents: a feedback email prefilled with device
 * details, an email about the app, the store rating page, a Twitter profile page and a generic
 * text share. sendFeedback gathers the model, OS release, app label and version, external and
 * internal storage, and memory. It formats byte counts with formatSize and then opens an email
 * chooser. Every helper needs a context that can start activities.
 */
package com.pelvora.Shared;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class Utils {
	
	/**
	 * Only NameNotFoundException, from looking up this app's own package info, is caught; it stops
	 * the method before any chooser opens.
	 */
	public static void sendFeedback(Context ctx) {
		try {
			StringBuilder message = new StringBuilder();
			message.append("\n\n");
			message.append("Technical Details:\n");
			message.append(" - Device: "+Build.MODEL+"\n");
			message.append(" - OS: Android "+Build.VERSION.RELEASE+"\n");
			message.append(" - App: "+ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString()+" "+
					ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName+"\n");
			
			String storagestate = Environment.getExternalStorageState();
			long filesleft = 0, filestotal = 0;
			// The mounted, read-only and checking states still read StatFs and print sizes with a
			// suffix. The other listed states print only a reason, and any unlisted state prints
			// plain "Unavailable".
			if (storagestate.equals(Environment.MEDIA_MOUNTED)) {
				StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				// Casting both factors to long keeps the product from overflowing int. For
				// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is above int's
				// maximum.
				filesleft = (((long)stats.getFreeBlocks()) * ((long)stats.getBlockSize()));
				filestotal = (((long)stats.getBlockCount()) * ((long)stats.getBlockSize()));
				message.append(" - External Storage: "+formatSize(filesleft)+" free of "+formatSize(filestotal)+"\n");
			}else if (storagestate.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				filesleft = (((long)stats.getFreeBlocks()) * ((long)stats.getBlockSize()));
				filestotal = (((long)stats.getBlockCount()) * ((long)stats.getBlockSize()));
				message.append(" - External Storage: "+formatSize(filesleft)+" free of "+formatSize(filestotal)+" (Readonly)\n");
			}else if (storagestate.equals(Environment.MEDIA_BAD_REMOVAL)) {
				message.append(" - External Storage: Unavailable (bad removal)\n");
			}else if (storagestate.equals(Environment.MEDIA_CHECKING)) {
				StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				filesleft = (((long)stats.getFreeBlocks()) * ((long)stats.getBlockSize()));
				filestotal = (((long)stats.getBlockCount()) * ((long)stats.getBlockSize()));
				message.append(" - External Storage: "+formatSize(filesleft)+" free of "+formatSize(filestotal)+" (Checking)\n");
			}else if (storagestate.equals(Environment.MEDIA_NOFS)) {
				message.append(" - External Storage: Unavailable (No file system)\n");
			}else if (storagestate.equals(Environment.MEDIA_REMOVED)) {
				message.append(" - External Storage: Unavailable (Removed)\n");
			}else if (storagestate.equals(Environment.MEDIA_SHARED)) {
				message.append(" - External Storage: Unavailable (Shared via USB)\n");
			}else if (storagestate.equals(Environment.MEDIA_UNMOUNTABLE)) {
				message.append(" - External Storage: Unavailable (Corrupted file system)\n");
			}else if (storagestate.equals(Environment.MEDIA_UNMOUNTED)) {
				message.append(" - External Storage: Unavailable (Not mounted)\n");
			}else {
				message.append(" - External Storage: Unavailable\n");
			}
			
			long filesleft_i = 0, filestotal_i = 0;
			// Internal figures come from Environment.getRootDirectory(), the system directory, not
			// from the app's data directory.
			StatFs stats_i = new StatFs(Environment.getRootDirectory().getAbsolutePath());
			filesleft_i = (((long)stats_i.getFreeBlocks()) * ((long)stats_i.getBlockSize()));
			filestotal_i = (((long)stats_i.getBlockCount()) * ((long)stats_i.getBlockSize()));
			message.append(" - Internal Storage: "+formatSize(filesleft_i)+" free of "+formatSize(filestotal_i)+"\n");
			
			// getMemoryInfo fills the passed object; availMem and totalMem are byte counts.
			ActivityManager.MemoryInfo memstats = new ActivityManager.MemoryInfo();
			((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memstats);
			message.append(" - Memory: " + formatSize(memstats.availMem) + " free of "+formatSize(memstats.totalMem)+"\n");

			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			// The recipient is fixed, and the subject joins the app's label with a feedback
			// suffix.
			emailIntent.putExtra(Intent.EXTRA_EMAIL, 
					new String[]{"Sample Studio <support@sample-studio.example>"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
					ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString()+" - Feedback & Suggestions");
			emailIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
			ctx.startActivity(Intent.createChooser(emailIntent, "Send feedback via"));
		}catch (PackageManager.NameNotFoundException ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Uses the same email setup and fixed recipient as sendFeedback. The subject is the app label,
	 * " - " and subject, and the body starts with two line breaks before text.
	 */
	public static void tellAFriend(Context ctx, String subject, String text) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, 
				new String[]{"Sample Studio <support@sample-studio.example>"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
				ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString()+" - "+subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n"+text);
		ctx.startActivity(Intent.createChooser(emailIntent, "Send email via"));
	}
	
	/**
	 * Uses the largest unit below the value and integer division, so results truncate: 1536 gives
	 * "1 KB", 5,000,000 gives "4 MB" and 1023 stays "1023 B". Negative sizes fall into the first
	 * branch.
	 */
	public static String formatSize(long size) {
		if (size < 1024)
			return size+" B";
		else if (size < 1048576)
			return (size/1024)+" KB";
		else if (size < 1073741824)
			return (size/1024/1024)+" MB";
		else if (size < 1099511627776L)
			return (size/1024/1024/1024)+" GB";
		else
			return (size/1024/1024/1024/1024)+" TB";
	}
	
	public static void rate(Context ctx) {
		Intent rate = new Intent(Intent.ACTION_VIEW);
	    rate.setData(Uri.parse("market://details?id=" + ctx.getApplicationInfo().packageName));
	    ctx.startActivity(rate);
	}
	
	public static void followOnTwitter(Context ctx, String user) {
		// user is appended to the URL as given, without encoding.
		Intent follow = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/" + user));
		ctx.startActivity(follow);
	}
	
	public static void share(Context ctx, String subject, String message) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Plain text only; the chooser lets the user pick any app that accepts ACTION_SEND for
		// text/plain.
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		ctx.startActivity(Intent.createChooser(shareIntent, "Share via"));
	}
	
}
