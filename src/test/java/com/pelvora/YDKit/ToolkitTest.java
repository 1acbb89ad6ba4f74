/*
 * Checks toolkit helpers under Robolectric: ServerSettings reading a cached file and then a
 * download from a Served loopback server, NotificationCenter registering and removing delegates,
 * and install identifiers, random strings and a file's MD5. await polls a condition every 10 ms
 * for about 5 seconds before failing with its message, since downloads finish after the calls that
 * start them return.
 */
package com.pelvora.YDKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(what, condition.getAsBoolean());
	}

	static String read(File f) {
		// Gives null for a missing or unreadable file, so await keeps polling until the cache has
		// been written.
		try { return new String(Files.readAllBytes(f.toPath()), "UTF-8"); } catch (Exception e) { return null; }
	}

	@Test
	public void serverSettingsReadTheCacheThenUpdateHourly() throws Exception {
		Served server = new Served();
		// The server body overrides greeting, adds new and gives num a non-numeric value; text
		// after # is dropped, as the asserts show.
		String body = "greeting: hi # said first\nnew: 1\nnum: x\n";
		server.files.put("/settings.txt", body.getBytes());
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "settings/cache.txt");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), "greeting: hello\nurl: http://a:b # a comment\nno colon\nrate: 2.5\n".getBytes());
		// Clearing _instance makes initialize build a fresh instance instead of reusing one from
		// another test.
		ServerSettings._instance = null;

		ServerSettings.initialize(cache, server.url("/settings.txt"));
		await("downloaded and cached", () -> body.equals(read(cache)));
		assertEquals("hi", ServerSettings.getString("greeting"));
		assertEquals("1", ServerSettings.getString("new"));
		// url and rate exist only in the old cache, yet stay readable after the download replaced
		// the file, so values read earlier are kept in memory.
		assertEquals("http://a:b", ServerSettings.getString("url"));
		assertEquals(2.5, ServerSettings.getDouble("rate"), 0);
		// getDouble gives 0 both for a non-numeric value and for a missing key.
		assertEquals(0, ServerSettings.getDouble("num"), 0);
		assertEquals(0, ServerSettings.getDouble("missing"), 0);
		assertNull(ServerSettings.getString("missing"));
		ServerSettings.initialize(cache, "http://elsewhere.invalid/");
		// The second initialize does not fetch settings.txt again, so its count stays 1.
		assertEquals(1, (int) server.hits.get("/settings.txt"));

		// An hour later the next read downloads again; a failed download keeps the cache
		ServerSettings._instance.lastServerCheck -= 3600 * 1000;
		server.files.remove("/settings.txt");
		ServerSettings.getString("greeting");
		await("second download", () -> server.hits.get("/settings.txt") == 2);
		// The sleep gives the failed download time to finish before checking that it left the
		// cache and the values untouched.
		Thread.sleep(200);
		assertEquals(body, read(cache));
		assertEquals("hi", ServerSettings.getString("greeting"));
		server.stop();
	}

	@Test
	public void notificationCenterRegistersTriggersAndUnregisters() {
		final List<String> heard = new ArrayList<String>();
		NotificationCenter.NotificationDelegate a = (name, data) -> heard.add("a " + name + " " + data);
		NotificationCenter.NotificationDelegate b = (name, data) -> heard.add("b " + name + " " + data);
		NotificationCenter.NotificationListener la = NotificationCenter.register("ping", a);
		NotificationCenter.register("ping", b);
		NotificationCenter.register("pong", a);
		NotificationCenter.register("pong", b);

		NotificationCenter.trigger("ping", 1);
		NotificationCenter.trigger("pong");
		// Delegates run in registration order, and a trigger without data passes null.
		assertEquals(List.of("a ping 1", "b ping 1", "a pong null", "b pong null"), heard);

		heard.clear();
		NotificationCenter.unregister(la);
		// unregister with a listener drops only that registration; unregister with a name and
		// delegate drops the delegate from that name only.
		NotificationCenter.unregister("pong", b);
		NotificationCenter.trigger("ping", 2);
		NotificationCenter.trigger("pong", 3);
		assertEquals(List.of("b ping 2", "a pong 3"), heard);

		heard.clear();
		// unregister with only a delegate removes it from every name it was still registered
		// under.
		NotificationCenter.unregister(a);
		NotificationCenter.unregister(b);
		NotificationCenter.trigger("ping", 4);
		NotificationCenter.trigger("pong", 5);
		assertTrue(heard.isEmpty());
	}

	@Test
	public void identifiersAndRandomStrings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String id = AppInfo.getInstallIdentifier(app);
		assertEquals(16, id.length());
		// A second call for the same app must give the same 16-character identifier.
		assertEquals(id, AppInfo.getInstallIdentifier(app));

		String r = StringUtils.random(200);
		assertEquals(200, r.length());
		// Every character must be printable ASCII, from 32 up to 127.
		for (char c : r.toCharArray()) assertTrue(c >= 32 && c < 128);
		assertEquals("", StringUtils.random(0));

		File f = new File(app.getCacheDir(), "abc.txt");
		Files.write(f.toPath(), "abc".getBytes());
		// This is the standard MD5 of "abc" in lowercase hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5(f));
	}
}
