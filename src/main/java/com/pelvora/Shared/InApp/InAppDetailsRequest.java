/*
 * Looks up one in-app product's title and description from the bound billing service and reports
 * the result on the main thread. The manager creates it with an id and a callback. Once the base
 * class has bound the service, connected() runs on a worker thread and queries that single id. It
 * then posts either inAppDetailsComplete or inAppDetailsFailed through the handler and calls
 * finish() to unbind.
 */
package com.pelvora.Shared.InApp;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public class InAppDetailsRequest extends InAppRequest {
	
	String id                      = "";
	InAppDetailsCallback callback  = null;
	
	public InAppDetailsRequest(String id, InAppDetailsCallback callback) {
		super();
		this.id = id;
		this.callback = callback;
	}
	
	public void connected() {
		ArrayList<String> productlist = new ArrayList<String>();
		productlist.add(id);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", productlist);
		try {
			Bundle details = service.getSkuDetails(3, manager.ctx.getPackageName(), "inapp", query);
			ArrayList<String> detailslist = details.getStringArrayList("DETAILS_LIST");
			// An empty DETAILS_LIST means the store returned nothing for this id, so the failure
			// callback is posted and the service is released.
			if (detailslist.size() < 1) {
				System.out.println("InApp: " + id + " wasn't found!");
				handler.post(new Runnable() {	
					@Override public void run() { callback.inAppDetailsFailed(id); }
				});
				finish();
				return;
			}
			JSONObject productinfo = new JSONObject(detailslist.get(0));
			final InAppProductInfo prod = new InAppProductInfo();
			prod.id = id;
			prod.title = productinfo.optString("title", "");
			prod.description = productinfo.optString("description", "");
			handler.post(new Runnable() {	
				@Override public void run() { callback.inAppDetailsComplete(prod); }
			});
			finish();
		}catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}
	
	public static interface InAppDetailsCallback {
		public void inAppDetailsComplete(InAppProductInfo info);
		public void inAppDetailsFailed(String id);
	}

}
