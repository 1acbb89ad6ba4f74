package com.pelvora.Shared.InApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.pelvora.Flick.UI.FlickHost;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
	/**
	 * Field initialisers run for each new test instance, so every test gets its own activity.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	InAppManager manager = InAppManager.sharedInstance(activity);

	/** A store in which "pro" is on sale and "owned" was bought before. Only tests use it. */
	static class PaidStore extends InAppBillingStandIn {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle reply = new Bundle();
			ArrayList<String> details = new ArrayList<String>();
			// Details are returned only for pro. Other ids get an empty list with a success code.
			if (skus.getStringArrayList("ITEM_ID_LIST").contains("pro"))
				details.add("{\"productId\":\"pro\",\"title\":\"Pro\",\"description\":\"Every feature\"}");
			reply.putInt("RESPONSE_CODE", 0);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle reply = new Bundle();
			// Response code 7 is returned for owned and 0 for anything else. A buy intent is
			// attached in both cases.
			reply.putInt("RESPONSE_CODE", sku.equals("owned") ? 7 : 0);
			reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
			return reply;
		}
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, about five
	 * seconds. It then fails with the given message if the condition still does not hold.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	@Test
	public void unpaidStoreOffersNothing() throws Exception {
		FlickHost.startStandIns();
		final String[] failed = new String[1];
		manager.getProductInfo("pro", new InAppDetailsRequest.InAppDetailsCallback() {
			public void inAppDetailsComplete(InAppRequest.InAppProductInfo info) { failed[0] = "got " + info.title; }
			public void inAppDetailsFailed(String id) { failed[0] = id; }
		});
		await("details failed", () -> "pro".equals(failed[0]));

		manager.showPurchaseView(activity, "pro");
		await("no product", () -> "Unable to get product info".equals(ShadowToast.getTextOfLatestToast()));
		manager.doPurchase(activity, "pro");
		await("no buy intent", () -> "Unable to get buy intent".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(manager.isPurchased("pro"));
	}

	@Test
	public void paidStoreSellsAndRecordsPurchases() throws Exception {
		// Routes binds for the billing action to a PaidStore instance, so the manager's later
		// calls reach it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(InAppBillingStandIn.BIND_ACTION), new ComponentName("com.android.vending", "InAppBillingService"), new PaidStore());
		manager.showPurchaseView(activity, "pro");
		await("buy dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "Pro".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Every feature", shadowOf(buy).getMessage());
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("buy intent started", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
		// The purchase is started through an intent sender with the manager's request code. The
		// result that would come back is built by hand below.
		assertEquals(InAppManager.PURCHASE_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// purchaseState 0 is read as purchased, and parsing the data alone marks pro as purchased.
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA",
				new JSONObject().put("orderId", "order-1").put("productId", "pro").put("purchaseState", 0).put("purchaseToken", "t").toString());
		InAppManager.InAppPurchaseOrder order = manager.getPurchaseInfo(result);
		assertEquals("order-1", order.orderId);
		assertTrue(order.purchased);
		assertTrue(manager.isPurchased("pro"));

		// Code 7 from the store gives the already-purchased toast and still marks the item as
		// purchased.
		manager.doPurchase(activity, "owned");
		await("owned", () -> "This item has already been purchased.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(manager.isPurchased("owned"));
	}
}
