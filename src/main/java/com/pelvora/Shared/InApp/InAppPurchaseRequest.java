/*
 * Asks the bound billing service for a buy intent for one product and hands it to the caller on
 * the main thread. connected() runs on the worker thread started by the base class. A non-zero
 * RESPONSE_CODE posts inAppPurchaseFailed with that code; otherwise the BUY_INTENT PendingIntent
 * is posted to inAppPurchaseComplete. In both cases finish() then unbinds the service.
 */
package com.pelvora.Shared.InApp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class InAppPurchaseRequest extends InAppRequest {
	
	String id = "";
	InAppPurchaseCallback callback  = null;
	Activity activity = null;

	//Only used for processing purchases, not actually getting product info
	public InAppPurchaseRequest(String id, InAppPurchaseCallback callback) {
		super();
		this.id = id;
		this.callback = callback;
	}

	@Override
	public void connected() {
		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, manager.ctx.getPackageName(), id, "inapp", "");
			// A missing RESPONSE_CODE reads as -1, so it also counts as a failure and reaches the
			// callback as -1.
			if (buyIntentBundle.getInt("RESPONSE_CODE", -1) != 0) {
				//Response code 7: item already owned, so remember it as purchased
				if (buyIntentBundle.getInt("RESPONSE_CODE", -1) == 7) {
					SharedPreferences.Editor prefsedit = PreferenceManager.getDefaultSharedPreferences(manager.ctx).edit();
					prefsedit.putBoolean("iap-"+id, true);
					prefsedit.apply();
				}
				System.out.println("InApp: Unable to get buy intent");
				// Copied into a final local so the posted Runnable can capture it.
				final int code = buyIntentBundle.getInt("RESPONSE_CODE", -1);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.inAppPurchaseFailed(id, code);
					}
				});
				finish();
				return;
			}
			final PendingIntent intent = buyIntentBundle.getParcelable("BUY_INTENT");
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.inAppPurchaseComplete(intent);
				}
			});
			finish();
		}catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}
	
	public static interface InAppPurchaseCallback {
		public void inAppPurchaseComplete(PendingIntent buyintent);
		public void inAppPurchaseFailed(String id, int responce);
	}

}
