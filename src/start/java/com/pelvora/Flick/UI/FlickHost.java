package com.pelvora.Flick.UI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.paypal.standin.PayPalStandIn;
import com.pelvora.Flick.Network.FlickServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part under Robolectric, as Android does it on a device: Robolectric creates the
 * Application from the manifest; this creates FlickServer, hands its binder to bindService and
 * resumes MainActivity. The services that the app reaches beyond the device are the stand-ins in
 * stubs/.
 */
public class FlickHost {
	static FlickServer last = null;
	/** PayPal, started once per JVM: a caller approves a preapproval on it as the sender does on PayPal's page. */
	public static PayPalStandIn paypal = null;
	
	//Starts the PayPal stand-in, if none runs, and binds the billing stand-in for the store's billing intent
	public static void startStandIns() {
		try {
			if (paypal == null) paypal = PayPalStandIn.start();
		} catch (IOException e) {
			throw new IllegalStateException("the PayPal stand-in did not start", e);
		}
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(InAppBillingStandIn.BIND_ACTION),
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn());
	}
	
	public static FlickServer startService() {
		Application app = RuntimeEnvironment.getApplication();
		startStandIns();
		// As Android's zygote does, graphics are loaded on the main thread before the app's own
		// threads decode images (Robolectric's native graphics abort when a thread does it first)
		try {
			File png = new File(app.getCacheDir(), "host-warm-up.png");
			FileOutputStream out = new FileOutputStream(png);
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			BitmapFactory.decodeFile(png.getPath(), options).compress(Bitmap.CompressFormat.JPEG, 50, new ByteArrayOutputStream());
			png.delete();
		} catch (Exception e) {}
		// The device's Wi-Fi is this machine's loopback, the only network the run has
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		FlickServer server = Robolectric.buildService(FlickServer.class).create().startCommand(0, 1).get();
		ComponentName name = new ComponentName(app, FlickServer.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, server.onBind(new Intent().setComponent(name)));
		return last = server;
	}
	
	//Stops the service started last, as Android does when its process ends
	public static void stopService() {
		if (last != null) last.onDestroy();
		last = null;
	}
	
	public static ActivityController<MainActivity> startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		run(200);
		return controller;
	}
	
	//A file shared to the app, as another app's share sheet sends it
	public static Intent share(File file) {
		return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}
	
	//Keeps the main looper running until the condition holds, for 10 seconds at most
	public static void runUntil(String what, BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) run(20);
		if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
	}
	
	//Keeps the main looper running, in step with real time, for the given milliseconds
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		} while (System.currentTimeMillis() < end);
	}
}
