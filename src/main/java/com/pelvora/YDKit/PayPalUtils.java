package com.pelvora.YDKit;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All settings are static and shared by every request, so set the credentials and URLs before the
 * first call.
 */
public class PayPalUtils {
	static boolean sandbox = false;
	
	// PayPal API credentials and request settings
	static String securityUserID;
	static String securityPassword;
	static String securitySignature;
	static String securityAppID;
	static String deviceID;
	static String returnUrl;
	static String cancelUrl;
	
	static Handler handler = null;
	
	// Callbacks are posted on the main thread
	static Handler getHandler() {
		if (handler == null)
			handler = new Handler(Looper.getMainLooper());
		return handler;
	}
	
	public static void setSandbox(boolean val) {
		sandbox = val;
	}
	
	public static void setUserID(String val) {
		securityUserID = val;
	}
	
	public static void setPassword(String val) {
		securityPassword = val;
	}
	
	public static void setSignature(String val) {
		securitySignature = val;
	}
	
	public static void setApplicationID(String val) {
		securityAppID = val;
	}
	
	public static void setDeviceID(String val) {
		deviceID = val;
	}
	
	public static void setReturnURL(String url) {
		returnUrl = url;
	}
	
	public static void setCancelURL(String url) {
		cancelUrl = url;
	}
	
	static HttpURLConnection createRequest(String method) throws IOException {
		String paypalUrl = (sandbox ? "svcs.sandbox.paypal.com" : "svcs.paypal.com");
		
		HttpURLConnection con = (HttpURLConnection) new URL("https://" + paypalUrl + method).openConnection();
		con.setRequestMethod("POST");
		
		con.setRequestProperty("X-PAYPAL-SECURITY-USERID", securityUserID);
		con.setRequestProperty("X-PAYPAL-SECURITY-PASSWORD", securityPassword);
		con.setRequestProperty("X-PAYPAL-SECURITY-SIGNATURE", securitySignature);
		// In sandbox mode the application ID header is the fixed literal, not securityAppID.
		con.setRequestProperty("X-PAYPAL-APPLICATION-ID", sandbox ? "YOUR_SANDBOX_APP_ID" : securityAppID);
		con.setRequestProperty("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
		con.setRequestProperty("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");
		con.setRequestProperty("X-PAYPAL-DEVICE-ID", deviceID);
		con.setRequestProperty("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoInput(true);
		con.setDoOutput(true);
		return con;
	}
	
	/**
	 * Blocking network call, so use it only off the main thread. The payload must be fully written
	 * before getInputStream sends the request. A non-2xx status makes getInputStream throw
	 * IOException, which callers turn into "payment_error".
	 */
	static JSONObject sendRequest(String method, JSONObject payload) throws IOException, JSONException {
		HttpURLConnection request = createRequest(method);
		OutputStreamWriter out = new OutputStreamWriter(request.getOutputStream());
		out.write(payload.toString());
		out.close();
		
		InputStreamReader isr = new InputStreamReader(request.getInputStream());
		char[] buffer = new char[32768];
		int len;
		StringBuilder sb = new StringBuilder();
		while ((len = isr.read(buffer)) > 0)
			sb.append(buffer, 0, len);
		isr.close();
		
		return new JSONObject(sb.toString());
	}
	
	public static interface PreapprovalInfoCallback {
		public void onComplete(String preapprovalKey, JSONObject info);
		public void onFail(String errorMessage);
	}
	
	/**
	 * Runs on a new thread. Exactly one of onComplete or onFail is posted to the main thread.
	 */
	public static void getPreapprovalInfo(final String preapprovalKey, final PreapprovalInfoCallback cb) {
		new Thread() {
			public void run() {
				final JSONObject output;
				try {
					JSONObject data = new JSONObject();
					data.put("preapprovalKey", preapprovalKey);
					JSONObject requestEnvelope = new JSONObject();
					requestEnvelope.put("errorLanguage", "en_US");
					data.put("requestEnvelope", requestEnvelope);
					
					output = sendRequest("/AdaptivePayments/PreapprovalDetails", data);
					
					JSONArray errors = output.optJSONArray("error");
					// Only the first error's message is passed on.
					if (errors != null && errors.length() > 0) {
						final String mesg = ((JSONObject) errors.get(0)).optString("message", null);
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail(mesg == null ? "payment_error" : mesg);
							}
						});
						return;
					}
					
					getHandler().post(new Runnable() {
						public void run() {
							cb.onComplete(preapprovalKey, output);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					getHandler().post(new Runnable() {
						public void run() {
							cb.onFail("payment_error");
						}
					});
				}
			}
		}.start();
	}
	
	public static interface PaymentCallback {
		// paykey is null when there was nothing to pay; payPalUrl is null when the user doesn't have to approve the payment
		public void onComplete(String paykey, String payPalUrl);
		public void onFail(String errorMessage);
	}
	
	public static class Transaction {
		public double amount;
		public String currencyCode;
		public String email;
	}
	
	/**
	 * An empty list calls onComplete(null, null) right away on the caller's thread. Every other
	 * path posts its callback to the main thread.
	 */
	public static void doPayment(final ArrayList<Transaction> transactions, final String preapprovalKey, final PaymentCallback cb) {
		if (transactions.size() == 0) {
			// Nothing to pay
			cb.onComplete(null, null);
			return;
		}
		
		// With a key, the preapproval details are fetched first. That callback runs on the main
		// thread, and the payment then starts on another new thread.
		if (preapprovalKey == null) {
			doPayment(transactions, null, null, cb);
		} else {
			// If there's a pre-approval key, we have to find the sender's email address because Paypal
			getPreapprovalInfo(preapprovalKey, new PreapprovalInfoCallback() {
				public void onFail(String errorMessage) {
					cb.onFail(errorMessage);
				}
				
				public void onComplete(String preapprovalKey, JSONObject info) {
					// Only the literal "false" rejects the preapproval. A missing field defaults
					// to "" and lets the payment go ahead.
					if (info.optString("approved", "").equalsIgnoreCase("false")) {
						// The preapproval hasn't been confirmed by the user yet
						cb.onFail("The preapproval has not been approved yet.");
						return;
					}
					System.out.println(info.toString());
					doPayment(transactions, preapprovalKey, info.optString("senderEmail"), cb);
				}
			});
		}
	}
	
	static void doPayment(final ArrayList<Transaction> transactions, final String preapprovalKey, final String senderEmail, final PaymentCallback cb) {
		new Thread() {
			public void run() {
				final JSONObject output;
				try {
					JSONObject data = new JSONObject();
					data.put("actionType", "PAY");
					data.put("returnUrl", returnUrl);
					data.put("cancelUrl", cancelUrl);
					// The currency comes from the first transaction only, so all transactions must
					// use the same currency.
					data.put("currencyCode", transactions.get(0).currencyCode);
					if (preapprovalKey != null)
						data.put("preapprovalKey", preapprovalKey); // Uses a pre-approved account to pay, if preapprovalKey is not null
					data.put("reverseAllParallelPaymentsOnError", "true");
					if (senderEmail != null)
						data.put("senderEmail", senderEmail);
					// With several receivers, the first is the primary receiver and pays the fees.
					// With a single receiver, the sender pays.
					data.put("feesPayer", transactions.size() > 1 ? "PRIMARYRECEIVER" : "SENDER");
					
					JSONObject requestEnvelope = new JSONObject();
					requestEnvelope.put("errorLanguage", "en_US");
					data.put("requestEnvelope", requestEnvelope);
					
					JSONObject receiverList = new JSONObject();
					data.put("receiverList", receiverList);
					JSONArray receivers = new JSONArray();
					receiverList.put("receiver", receivers);
					
					for (Transaction t : transactions) {
						// At most two fraction digits and no trailing zeros, e.g. 10.5 is sent as
						// "10.5", with a decimal point and no grouping whatever the device's locale.
						NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
						nf.setMaximumFractionDigits(2);
						nf.setGroupingUsed(false);
						JSONObject receiver = new JSONObject();
						receiver.put("email", t.email);
						receiver.put("amount", nf.format(t.amount));
						receivers.put(receiver);
						
						// Transaction does not override equals, so indexOf compares identity. The
						// same instance added twice would be marked primary both times.
						if (transactions.size() > 1)
							receiver.put("primary", (transactions.indexOf(t) == 0 ? "true" : "false"));
					}
					
					output = sendRequest("/AdaptivePayments/Pay", data);
					
					JSONArray errors = output.optJSONArray("error");
					if (errors != null && errors.length() > 0) {
						final String mesg = ((JSONObject) errors.get(0)).optString("message", null);
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail(mesg == null ? "payment_error" : mesg);
							}
						});
						return;
					}
					
					final String payKey = output.optString("payKey");
					// A response with no payKey counts as a failure.
					if (payKey == null || payKey.equals("")) {
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail("payment_error");
							}
						});
						return;
					}
					
					// At this point we have the pay key
					String paymentExecStatus = output.optString("paymentExecStatus");
					// CREATED with a preapproval key means the preapproval did not authorize the
					// payment. COMPLETED, PENDING or PROCESSING give onComplete with a null URL,
					// and any other status fails.
					if (paymentExecStatus.equalsIgnoreCase("CREATED") && preapprovalKey != null) {
						// If the status is CREATED, that means the payment hasn't been authorized yet
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail("Couldn't authorize the transaction.");
							}
						});
					} else if (paymentExecStatus.equalsIgnoreCase("CREATED")) {
						// Without a preapproval key the user has to approve the payment on PayPal
						getHandler().post(new Runnable() {
							public void run() {
								cb.onComplete(payKey, "https://" + (sandbox ? "www.sandbox.paypal.com" : "www.paypal.com") + "/cgi-bin/webscr?cmd=_ap-payment&paykey=" + payKey);
							}
						});
					} else if (paymentExecStatus.equalsIgnoreCase("COMPLETED") || paymentExecStatus.equalsIgnoreCase("PENDING") || paymentExecStatus.equalsIgnoreCase("PROCESSING")) {
						// Payment has beeen executed, or the payee will be paid later
						getHandler().post(new Runnable() {
							public void run() {
								cb.onComplete(payKey, null); // Nothing needs to happen
							}
						});
					} else {
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail("payment_error");
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					getHandler().post(new Runnable() {
						public void run() {
							cb.onFail("payment_error");
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * How this works:
	 * You create a pre-approval key, the user authorizes the agreement through something like an AlertDialog,
	 * then you use that preapproval key to "get" the money from that user's account whenever you feel like it.
	 * You could use that approach in a subscription based app in which not all users will use all the time,
	 * but you can then take a chunk of money from that user when you please.
	 */
	
	/* Callback for creating a preapproval key */
	public static interface PreapprovalCallback {
		/* The preapproval key was created; the user has to approve it at url */
		public void onComplete(String preapprovalKey, String url);
		/* There was an error, and the errorMessage is (probably) ready to be presented to the user as-is */
		public void onFail(String errorMessage);
	}
	
	/**
	 * maximumTotalAmount caps what can later be taken under this key. willBeChained decides who
	 * pays the fees.
	 */
	public static void createPreapproval(final double maximumTotalAmount, final boolean willBeChained, final String currencyCode, final PreapprovalCallback cb) {
		new Thread() {
			public void run() {
				final JSONObject output;
				try {
					JSONObject data = new JSONObject();
					// Where PayPal sends the user after approving
					data.put("returnUrl", returnUrl);
					// If user taps the "Cancel" button on the approval page, they go here instead of returnUrl
					data.put("cancelUrl", cancelUrl);
					// Currency of the payments
					data.put("currencyCode", currencyCode);
					// The maximum amount that you will withdraw from the user's account
					data.put("maxTotalAmountOfAllPayments", maximumTotalAmount);
					// Tell the user on the approval page that we are going to take at most maximumTotalAmount from them
					data.put("displayMaxTotalAmount", "true");
					// Who pays the fee? Primary receiver (you) or the sender?
					data.put("feesPayer", willBeChained ? "PRIMARYRECEIVER" : "SENDER");
					// The preapproval is valid for 7 days from now
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
					// The quoted 'Z' is a literal letter, not an offset, so formatting must be in
					// UTC for the letter to hold.
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date startTime = new Date();
					// 1000*60*60*24*7 = 604,800,000 ms, which fits in an int, so the sum with
					// getTime() is exact.
					Date endTime = new Date(startTime.getTime() + 1000 * 60 * 60 * 24 * 7); /* 7 days */
					System.out.println("Start date: " + sdf.format(startTime));
					data.put("startingDate", sdf.format(startTime));
					data.put("endingDate", sdf.format(endTime));
					
					JSONObject requestEnvelope = new JSONObject();
					requestEnvelope.put("errorLanguage", "en_US");
					data.put("requestEnvelope", requestEnvelope);
					
					JSONObject clientDetails = new JSONObject();
					clientDetails.put("applicationId", "Chatterly");
					clientDetails.put("model", "Android");
					data.put("clientDetails", clientDetails);
					
					output = sendRequest("/AdaptivePayments/Preapproval", data);
					
					JSONArray errors = output.optJSONArray("error");
					if (errors != null && errors.length() > 0) {
						final String mesg = ((JSONObject) errors.get(0)).optString("message", null);
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail(mesg == null ? "payment_error" : mesg);
							}
						});
						return;
					}
					
					// A response with no preapprovalKey counts as a failure.
					final String preapprovalKey = output.optString("preapprovalKey");
					if (preapprovalKey == null || preapprovalKey.equals("")) {
						getHandler().post(new Runnable() {
							public void run() {
								cb.onFail("payment_error");
							}
						});
						return;
					}
					
					getHandler().post(new Runnable() {
						public void run() {
							// The user must open this URL and approve before the key can be used
							// for payments.
							cb.onComplete(preapprovalKey, "https://" + (sandbox ? "www.sandbox.paypal.com" : "www.paypal.com") + "/cgi-bin/webscr?cmd=_ap-preapproval&preapprovalkey=" + preapprovalKey);
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					getHandler().post(new Runnable() {
						public void run() {
							cb.onFail("payment_error");
						}
					});
				}
			}
		}.start();
	}
}
