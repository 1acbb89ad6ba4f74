/*
 * Serves as the single entry point for in-app billing: one shared instance holds the application
 * context, starts and tracks billing requests, and records purchases in the default shared
 * preferences under "iap-" plus the product id. showPurchaseView chains a details request, a
 * confirmation dialog and doPurchase. doPurchase fetches a buy intent and launches it with
 * PURCHASE_REQUEST_CODE. The calling activity then passes its result Intent to getPurchaseInfo,
 * which parses the order and sets the preference that isPurchased reads. Request callbacks are
 * posted to the main looper, so the dialogs and toasts here are used on the UI thread.
 */
package com.pelvora.Shared.InApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class InAppManager {
	
	final static int PURCHASE_REQUEST_CODE = 1902733;
	
	static InAppManager _manager     = null;
	Context ctx                      = null;

	ArrayList<InAppRequest> requests = new ArrayList<InAppRequest>();
	
	/**
	 * Creates the singleton lazily. A non-null ctx replaces the stored context with its
	 * application context, so an activity passed here is not kept. Methods that use ctx need it
	 * set, so the first call must pass a non-null context.
	 */
	public static InAppManager sharedInstance(Context ctx) {
		if (_manager == null)
			_manager = new InAppManager();
		if (ctx != null)
			_manager.ctx = ctx.getApplicationContext();
		return _manager;
	}
	
	/**
	 * Adds the request to the list and gives it this manager, so it can reach ctx and the list,
	 * before binding. The actual work starts asynchronously once the service connects.
	 */
	public void startRequest(InAppRequest r) {
		requests.add(r);
		r.manager = this;
		r.bind();
	}

	/**
	 * Reads only the locally stored flag, which is false for any id not yet recorded by
	 * getPurchaseInfo or by an "already owned" buy-intent response.
	 */
	public boolean isPurchased(String id) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("iap-"+id, false);
	}

	public void getProductInfo(String id, InAppDetailsRequest.InAppDetailsCallback callback) {
		startRequest(new InAppDetailsRequest(id, callback));
	}

	public void getBuyIntent(String id, InAppPurchaseRequest.InAppPurchaseCallback callback) {
		startRequest(new InAppPurchaseRequest(id, callback));
	}

	/**
	 * The progress dialog is dismissed in both callbacks. "Buy" goes on to doPurchase with the
	 * same id, and "Cancel" just closes the alert.
	 */
	public void showPurchaseView(final Activity activity, final String id) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Getting info...");
		dialog.setIndeterminate(true);
		dialog.show();
		getProductInfo(id, new InAppDetailsRequest.InAppDetailsCallback() {
			@Override
			public void inAppDetailsFailed(String id) {
				dialog.dismiss();
				Toast.makeText(ctx, "Unable to get product info", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void inAppDetailsComplete(InAppRequest.InAppProductInfo info) {
				dialog.dismiss();
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(info.title);
				alert.setMessage(info.description);
				alert.setNegativeButton("Cancel", null);
				alert.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { doPurchase(activity, id); }
				});
				alert.show();
			}
		});
	}

	public void doPurchase(final Activity activity, String id) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Getting info...");
		dialog.setIndeterminate(true);
		dialog.show();
		getBuyIntent(id, new InAppPurchaseRequest.InAppPurchaseCallback() {
			@Override
			public void inAppPurchaseFailed(String id, int responce) {
				dialog.dismiss();
				// Code 7 is the already-owned case. InAppPurchaseRequest stores the purchase flag
				// before posting this callback, so isPurchased is already true here.
				if (responce == 7)
					Toast.makeText(ctx, "This item has already been purchased.", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ctx, "Unable to get buy intent", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void inAppPurchaseComplete(PendingIntent intent) {
				dialog.dismiss();
				try {
			    	// The purchase result comes back to the activity's onActivityResult tagged
			    	// with PURCHASE_REQUEST_CODE. The three zero arguments leave the intent flags
			    	// unchanged.
			    	activity.startIntentSenderForResult(intent.getIntentSender(),
			    	   PURCHASE_REQUEST_CODE, new Intent(), 
			    	   Integer.valueOf(0), Integer.valueOf(0),Integer.valueOf(0));
				}catch (IntentSender.SendIntentException ex) {
					ex.printStackTrace();
					Toast.makeText(ctx, "Unable to start buy intent", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Holds the fields parsed from a purchase result. After a successful parse, the string fields
	 * are empty rather than null when a key is absent.
	 */
	public static class InAppPurchaseOrder {
		public String orderId = null, productId = null, developerPayload = null,
			purchaseToken = null;
		public boolean purchased = false, validated = false;
	}

	/**
	 * Returns null when the Intent lacks INAPP_PURCHASE_DATA or its JSON fails to parse. purchased
	 * is true for any purchaseState other than 1, and a missing state counts as 1, so state 0
	 * gives true. The "iap-" flag is written for the parsed productId whatever purchased holds,
	 * and validated is not set here.
	 */
	public InAppPurchaseOrder getPurchaseInfo(Intent data) {
		if (!data.hasExtra("INAPP_PURCHASE_DATA"))
			return null;
		try {
			String datastring = data.getStringExtra("INAPP_PURCHASE_DATA");
			JSONObject details = new JSONObject(datastring);
			InAppPurchaseOrder order = new InAppPurchaseOrder();
			order.developerPayload = details.optString("developerPayload", "");
			order.orderId = details.optString("orderId", "");
			order.productId = details.optString("productId", "");
			order.purchased = details.optInt("purchaseState", 1) == 1 ? false : true;
			order.developerPayload = details.optString("developerPayload", "");
			order.purchaseToken = details.optString("purchaseToken", "");
			
			SharedPreferences.Editor prefsedit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			prefsedit.putBoolean("iap-"+order.productId, true);
			prefsedit.apply();
			return order;
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
