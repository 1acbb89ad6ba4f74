package com.pelvora.YDKit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * AutoUpdater
 * -----------
 * If you set up a manifest.json file like this:
 *     {
 *         "versionCode": 15,
 *         "version": "1.5",
 *         "url": "http://example.com/just this one.apk",
 *         "md5": "0693a7736a75be54cf2872c741487f8a"
 *     }
 * you can check if the app has an update and prompt the user, that will be downloadable
 * via a background thread. But to prompt the user, simply add a listener to the "AutoUpdaterGotUpdate" notification
 * via YDKit's NotificationCenter class and when the AutoUpdaterGotUpdate notification is triggered, that means that
 * the update is ready to be installed. How to prompt the user is up to you, since apps may have different needs.
 */
public class AutoUpdater extends AsyncTask<Void, Void, Void> {
	public Context ctx = null;
	public String url = null;
	
	public static AutoUpdater updater;
	public static File apkToInstall;
	public static String newVersion;
	
	/**
	 * Only one check runs at a time. Once an APK is ready, apkToInstall is never reset, so every
	 * later call returns at once for the life of the process.
	 */
	public static void checkUpdatesWithManifest(Context ctx, String url) {
		if (AutoUpdater.updater != null)
			return;
		if (AutoUpdater.apkToInstall != null)
			return;
		
		AutoUpdater.updater = new AutoUpdater();
		updater.ctx = ctx;
		updater.url = url;
		updater.execute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			File rootCacheDir = new File(ctx.getExternalCacheDir(), "ydkit-auto-updater");
			rootCacheDir.mkdirs();
			
			JSONObject manifest;
			long newVersionCode;
			// A failed fetch returns null, which makes the JSONObject constructor throw; the catch
			// block below handles that.
			String manifestContents = NetworkUtils.stringWithContentsOfURL(url);
			manifest = new JSONObject(manifestContents);
			newVersionCode = manifest.getLong("versionCode");
			
			PackageManager pm = ctx.getPackageManager();
			long currentVersionCode = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
			// If the installed version is the same or newer, APKs cached by earlier checks are
			// deleted.
			if (newVersionCode <= currentVersionCode) {
				// No update needed
				System.out.println("Auto updater: No update needed");
				File[] cachedFiles = rootCacheDir.listFiles();
				if (cachedFiles != null)
					for (File f : cachedFiles)
						f.delete();
				return null;
			}
			
			// This is set before the download, so getUpdateVersion can return a value while
			// hasUpdate is still false.
			newVersion = manifest.getString("version");
			System.out.println("Auto updater: Update needed, checking downloaded APK");
			// The file is named by version code, e.g. versionCode 15 gives "15.apk", so a cached
			// file is reused only for that version.
			File newApk = new File(rootCacheDir, newVersionCode + ".apk");
			if (newApk.exists()) {
				// A cached APK is reused only if both its checksum and its signature still match.
				// Otherwise it is deleted and downloaded again.
				if (manifest.getString("md5").equalsIgnoreCase(SecurityUtils.md5(newApk)) && hasMatchingSignature(newApk)) {
					System.out.println("Auto updated: New APK already downloaded, ready to update");
					apkToInstall = newApk;
					return null; // We've already got the new APK downloaded
				}
				// Otherwise, delete the APK and redownload it because shenanigans
				newApk.delete();
			}
			
			// Every failure path deletes the file, so the next check never finds a rejected or
			// partial APK.
			if (!NetworkUtils.downloadFile(manifest.getString("url"), newApk)) {
				newApk.delete();
				System.out.println("Auto updated: Failed to download new APK");
				return null;
			}
			if (!manifest.getString("md5").equalsIgnoreCase(SecurityUtils.md5(newApk))) {
				newApk.delete();
				System.out.println("Auto updated: New APK checksum failed");
				return null;
			}
			if (!hasMatchingSignature(newApk)) {
				newApk.delete();
				System.out.println("Auto updated: New APK signature does not match the installed app");
				return null;
			}
			
			// Its all good
			System.out.println("Auto updated: New APK downloaded, ready to update");
			apkToInstall = newApk;
		} catch (Exception e) {
			System.out.println("Auto updater: Failed: " + e.getLocalizedMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns true only when the archive parses, has the installed package name, and has exactly
	 * the installed app's set of signers. Any exception returns false.
	 */
	private boolean hasMatchingSignature(File apk) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0)
				return false;
			if (!ctx.getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0)
				return false;
			// Sets are compared so that the order of signers does not matter.
			return new HashSet<Signature>(Arrays.asList(installed.signatures)).equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// This runs on the main thread after every check, including failed ones, so a new check
		// can start.
		updater = null;
		// On success, listeners get the APK File as the notification data.
		if (apkToInstall == null)
			return;
		
		// We have the new APK downloaded, so we can tell the application that we're ready to update
		// by triggering a notification.
		NotificationCenter.trigger("AutoUpdaterGotUpdate", apkToInstall);
	}
	
	public static boolean hasUpdate() {
		return apkToInstall != null;
	}
	
	public static String getUpdateVersion() {
		return newVersion;
	}
	
	/* Call this to start the update */
	public static void startUpdate(Context ctx) {
		if (apkToInstall == null)
			return;
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		Intent promptInstall = new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apkToInstall), "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(promptInstall);
	}
}
