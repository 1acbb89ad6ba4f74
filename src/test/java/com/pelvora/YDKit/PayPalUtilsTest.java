package com.pelvora.YDKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.paypal.standin.PayPalStandIn;
import com.pelvora.Flick.UI.FlickHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayPalUtilsTest {
	PayPalStandIn paypal;
	final List<String> results = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		FlickHost.startStandIns();
		paypal = FlickHost.paypal;
	}

	//Waits for the next callback, which PayPalUtils posts to the main thread
	String next() {
		// seen marks the count before the call, so results.get(seen) is the first new entry; if
		// 500 rounds of about 10 ms bring none, the get throws IndexOutOfBoundsException and fails
		// the test.
		int seen = results.size();
		for (int i = 0; i < 500 && results.size() == seen; i++) {
			// idle runs whatever is queued on the main looper; the sleep gives other threads time
			// between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
		return results.get(seen);
	}

	/**
	 * Each callback turns its outcome into one space-separated string, which the tests compare
	 * whole or split on spaces.
	 */
	PayPalUtils.PreapprovalCallback preapproval = new PayPalUtils.PreapprovalCallback() {
		public void onComplete(String key, String url) { results.add(key + " " + url); }
		public void onFail(String error) { results.add("fail " + error); }
	};
	PayPalUtils.PreapprovalInfoCallback info = new PayPalUtils.PreapprovalInfoCallback() {
		// Before approval there is no senderEmail, and optString falls back to an empty string, so
		// the entry is "false " with a trailing space.
		public void onComplete(String key, JSONObject info) { results.add(info.optString("approved") + " " + info.optString("senderEmail")); }
		public void onFail(String error) { results.add("fail " + error); }
	};
	PayPalUtils.PaymentCallback payment = new PayPalUtils.PaymentCallback() {
		// A null payKey is recorded as "nothing", a non-null one as "paid", followed by the URL,
		// which may be null.
		public void onComplete(String payKey, String url) { results.add((payKey == null ? "nothing" : "paid") + " " + url); }
		public void onFail(String error) { results.add("fail " + error); }
	};

	/**
	 * Builds one transaction per amount, all in the given currency, each with a receiver email
	 * numbered by position; no amounts give an empty list.
	 */
	static ArrayList<PayPalUtils.Transaction> pay(String currency, double... amounts) {
		ArrayList<PayPalUtils.Transaction> list = new ArrayList<PayPalUtils.Transaction>();
		for (int i = 0; i < amounts.length; i++) {
			PayPalUtils.Transaction t = new PayPalUtils.Transaction();
			t.amount = amounts[i];
			t.currencyCode = currency;
			t.email = "receiver" + i + "@example.com";
			list.add(t);
		}
		return list;
	}

	@Test
	public void preapprovalDetailsAndPaymentsWithinIt() {
		PayPalUtils.createPreapproval(25, true, "EUR", preapproval);
		String[] created = next().split(" ");
		String key = created[0];
		assertTrue(created[1].endsWith("cmd=_ap-preapproval&preapprovalkey=" + key));
		assertEquals(25, paypal.preapprovals.get(key).maxTotal, 0);

		PayPalUtils.getPreapprovalInfo(key, info);
		assertEquals("false ", next());
		PayPalUtils.doPayment(pay("EUR", 5), key, payment);
		assertEquals("fail The preapproval has not been approved yet.", next());

		paypal.approve(key, "buyer@example.com");
		PayPalUtils.getPreapprovalInfo(key, info);
		assertEquals("true buyer@example.com", next());
		PayPalUtils.doPayment(pay("EUR", 10, 5.5), key, payment);
		assertEquals("paid null", next());
		assertEquals(2, paypal.payments.size());
		// 10 + 5.5 = 15.5 is added to the preapproval's paid total, and each receiver is stored as
		// its own payment.
		assertEquals(15.5, paypal.preapprovals.get(key).paid, 0.001);

		PayPalUtils.doPayment(pay("EUR", 10), key, payment);
		// 15.5 already paid plus 10 is 25.5, which is over the maximum of 25.
		assertEquals("fail The payment exceeds the maximum amount of the preapproval", next());
		PayPalUtils.doPayment(pay("USD", 1), key, payment);
		assertEquals("fail The currency does not match the preapproval", next());
	}

	@Test
	public void errorsAndOtherBranches() {
		PayPalUtils.createPreapproval(25, false, "EURO", preapproval);
		assertEquals("fail Invalid currency code EURO", next());
		PayPalUtils.getPreapprovalInfo("PA-none", info);
		assertEquals("fail Invalid preapproval key", next());

		// Nothing to pay completes at once; without a key the sender approves the payment on PayPal
		PayPalUtils.doPayment(pay("EUR"), null, payment);
		// There is no next() here; the test reads the last entry right away, relying on the
		// callback having run before doPayment returns.
		assertEquals("nothing null", results.get(0 + results.size() - 1));
		PayPalUtils.doPayment(pay("EUR", 3), null, payment);
		assertTrue(next().matches("paid https://www\\.paypal\\.com/cgi-bin/webscr\\?cmd=_ap-payment&paykey=AP-.*"));
		// An amount of 1000 or more goes as a plain decimal, without grouping
		PayPalUtils.doPayment(pay("EUR", 1234.5), null, payment);
		assertTrue(next().startsWith("paid https://"));

		// PayPal out of reach; the host starts another stand-in for the next test
		paypal.stop();
		FlickHost.paypal = null;
		PayPalUtils.doPayment(pay("EUR", 3), null, payment);
		assertEquals("fail payment_error", next());
		assertNull(paypal.preapprovals.get("PA-none"));
	}
}
