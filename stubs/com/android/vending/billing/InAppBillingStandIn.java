// Stand-in for the store's in-app billing service (not served here). It answers as a store does
// for an app that nothing has been bought in and that has no products on sale: no product
// details and no buy intent (response 3, billing unavailable). The host binds it for the
// "com.android.vending.billing.InAppBillingService.BIND" intent.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return reply;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		return reply;
	}
}
