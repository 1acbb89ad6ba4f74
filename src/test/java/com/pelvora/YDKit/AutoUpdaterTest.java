/*
 * Tests the updater against a Served server that serves a manifest and an APK and counts hits per
 * path. Before each test, start clears the updater's static fields, registers for the
 * AutoUpdaterGotUpdate notification and gives the installed package one signature. check starts a
 * manifest check and idles until AutoUpdater.updater is null again. The main test goes from no
 * newer version, through a bad checksum, a foreign signature and a missing APK, to an update that
 * is accepted, cached, reused and installed.
 */
package com.pelvora.YDKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {
	Application app = RuntimeEnvironment.getApplication();
	Served server;
	final List<Object> posted = new ArrayList<Object>();
	NotificationCenter.NotificationListener listener;
	static final byte[] APK = "an APK's bytes".getBytes();
	static final Signature OURS = new Signature(new byte[] { 1, 2, 3 }), THEIRS = new Signature(new byte[] { 9 });

	@Before
	public void start() throws Exception {
		// The updater keeps static state, so it is cleared before each test. check relies on
		// updater returning to null when a run ends.
		AutoUpdater.updater = null;
		AutoUpdater.apkToInstall = null;
		server = new Served();
		server.files.put("/app.apk", APK);
		listener = NotificationCenter.register("AutoUpdaterGotUpdate", (name, data) -> posted.add(data));
		// The installed app gets signature OURS, which a downloaded APK must carry to be accepted.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { OURS };
	}

	@After
	public void stop() {
		NotificationCenter.unregister(listener);
		server.stop();
	}

	File cached(int versionCode) {
		// Downloaded APKs are cached under the external cache dir as versionCode.apk, which is
		// where the assertions look.
		return new File(new File(app.getExternalCacheDir(), "ydkit-auto-updater"), versionCode + ".apk");
	}

	// Robolectric's package manager can't read an APK: it is told what the downloaded one carries
	void apkSignedBy(int versionCode, Signature signature) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { signature };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(cached(versionCode).getAbsolutePath(), archive);
	}

	void manifest(int versionCode, String md5) {
		// The manifest's version string is versionCode with .0 appended, so version 2 reads 2.0.
		server.files.put("/manifest.json", ("{\"versionCode\": " + versionCode + ", \"version\": \"" + versionCode + ".0\", \"url\": \""
				+ server.url("/app.apk") + "\", \"md5\": \"" + md5 + "\"}").getBytes());
	}

	void check() {
		AutoUpdater.checkUpdatesWithManifest(app, server.url("/manifest.json"));
		// Waits up to 500 rounds of idling plus 10 ms, about five seconds, for the background
		// check to clear updater.
		for (int i = 0; i < 500 && AutoUpdater.updater != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
	}

	static String md5(byte[] data) throws Exception {
		File f = File.createTempFile("apk", null);
		Files.write(f.toPath(), data);
		// The bytes are written to a temp file because SecurityUtils hashes files. The hex digest
		// is 32 characters long.
		return SecurityUtils.md5(f);
	}

	@Test
	public void updateIsDownloadedCheckedAndPosted() throws Exception {
		String md5 = md5(APK);
		assertEquals(32, md5.length());

		// No newer version: cached APKs are cleared
		cached(5).getParentFile().mkdirs();
		// A stale APK is cached for version 5, and a manifest at version 1 offers no update, so
		// the cache is emptied.
		Files.write(cached(5).toPath(), APK);
		manifest(1, md5);
		check();
		assertFalse(cached(5).exists());
		assertFalse(AutoUpdater.hasUpdate());

		// A checksum or a signature that doesn't match is deleted
		manifest(2, "0123456789abcdef0123456789abcdef");
		apkSignedBy(2, OURS);
		check();
		assertFalse(cached(2).exists());
		manifest(2, md5);
		// The checksum is right but the APK is signed by THEIRS, so it is deleted as well.
		apkSignedBy(2, THEIRS);
		check();
		assertFalse(cached(2).exists());
		// With the APK missing the download fails, and nothing is cached or posted.
		server.files.remove("/app.apk");
		check();
		assertFalse(cached(2).exists());
		assertTrue(posted.isEmpty());

		server.files.put("/app.apk", APK);
		apkSignedBy(2, OURS);
		check();
		assertTrue(AutoUpdater.hasUpdate());
		assertEquals("2.0", AutoUpdater.getUpdateVersion());
		assertEquals(List.of(cached(2)), posted);
		// Four requests: the three failed checks, including the one for the missing file, plus
		// this one.
		assertEquals(4, (int) server.hits.get("/app.apk"));

		// A good cached APK is used again without downloading
		AutoUpdater.apkToInstall = null;
		// With apkToInstall cleared, the cached APK passes the checks again and is reused, so the
		// hit count stays at 4.
		check();
		assertEquals(cached(2), AutoUpdater.apkToInstall);
		assertEquals(4, (int) server.hits.get("/app.apk"));

		// The install intent views the cached file with the package-archive type. It needs a new
		// task because it is started from the application context.
		AutoUpdater.startUpdate(app);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(cached(2)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void networkUtilsDownloadsAndCleansUpOnFailure() throws Exception {
		File dest = new File(app.getCacheDir(), "got.bin");
		// For a missing path downloadFile returns false and deletes the destination.
		// stringWithContentsOfURL returns null, and md5 of the now missing file is null.
		assertTrue(NetworkUtils.downloadFile(server.url("/app.apk"), dest));
		assertEquals(new String(APK), new String(Files.readAllBytes(dest.toPath())));
		assertFalse(NetworkUtils.downloadFile(server.url("/missing"), dest));
		assertFalse(dest.exists());
		assertEquals(new String(APK), NetworkUtils.stringWithContentsOfURL(server.url("/app.apk")));
		assertNull(NetworkUtils.stringWithContentsOfURL(server.url("/missing")));
		assertNull(SecurityUtils.md5(dest));
	}
}
