/*
 * Base for a single billing call: it binds the billing service, and on connection wraps the binder
 * and runs connected() on a new thread. A Handler on the main looper lets subclasses post
 * callbacks to the UI thread. manager must be set before bind(), as InAppManager.startRequest
 * does, and subclasses call finish() to unbind when done.
 */
package com.pelvora.Shared.InApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public abstract class InAppRequest implements ServiceConnection, Runnable {

	InAppManager manager           = null;
	IInAppBillingService service   = null;
	
	boolean running                = false;
	Thread thread                  = null;
	Handler handler                = null;

	void bind() {
		// Built on the main looper so that Runnables posted from the worker thread run on the UI
		// thread.
		handler = new Handler(manager.ctx.getMainLooper());
		System.out.println("InApp: Binding service");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService"+".BIND");
		manager.ctx.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.service = IInAppBillingService.Stub.asInterface(service);
		// connected() makes blocking service calls, so it runs on its own thread rather than on
		// the main thread that delivers this event.
		new Thread(this).start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
		// This is where a request leaves the manager's list; finish() only unbinds and does not
		// remove it.
		manager.requests.remove(this);
	}

	@Override
	public void run() {
		System.out.println("InApp: Doing request");
		connected();
	}

	public void finish() {
		manager.ctx.unbindService(this);
		System.out.println("InApp: Unbinding service");
	}

	public abstract void connected();

	public static class InAppProductInfo {
		public String title = "", description = "", id = "";
		public boolean purchased = false;
	}

}
