// Stand-in for PayPal's Adaptive Payments service (a payment service, not rebuilt here). It
// serves /AdaptivePayments/Preapproval, PreapprovalDetails and Pay on loopback, from what was
// asked of it: it issues preapproval keys, keeps whether each was approved, its sender, currency
// and maximum, and pays only within an approved one. start() routes https requests for
// PayPal's hosts to it, so PayPalUtils keeps naming its hosts itself.
package com.paypal.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayPalStandIn {
	static final String PORT_PROPERTY = "paypal.standin.port";

	/** One preapproval: the most that may be taken, in one currency, from one approving sender. */
	public static class Preapproval {
		public double maxTotal, paid;
		public String currency, sender;
		public boolean approved;
	}

	/** One amount paid to one receiver. */
	public static class Payment {
		public String payKey, receiver, currency;
		public double amount;
	}

	public final Map<String, Preapproval> preapprovals = new HashMap<String, Preapproval>();
	public final List<Payment> payments = new ArrayList<Payment>();
	HttpServer http;

	public static PayPalStandIn start() throws IOException {
		PayPalStandIn standIn = new PayPalStandIn();
		standIn.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		standIn.http.createContext("/AdaptivePayments/", exchange -> standIn.handle(exchange));
		standIn.http.start();
		System.setProperty(PORT_PROPERTY, "" + standIn.http.getAddress().getPort());
		routePayPalHosts();
		return standIn;
	}

	public void stop() {
		System.clearProperty(PORT_PROPERTY);
		http.stop(0);
	}

	/** What the sender does on PayPal's approval page. */
	public synchronized void approve(String preapprovalKey, String senderEmail) {
		Preapproval p = preapprovals.get(preapprovalKey);
		p.approved = true;
		p.sender = senderEmail;
	}

	static boolean routed = false;

	// The JVM takes one URL stream handler factory, for good: it sends https for PayPal's hosts
	// to the running stand-in, and refuses the rest.
	static synchronized void routePayPalHosts() {
		if (routed) return;
		routed = true;
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				String port = System.getProperty(PORT_PROPERTY);
				if (port == null || !u.getHost().endsWith("paypal.com"))
					throw new IOException("no route to " + u.getHost());
				return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
			}
		});
	}

	/**
	 * Request headers are never read, so no credentials are checked, whereas PayPal's Adaptive
	 * Payments service requires its X-PAYPAL-SECURITY and X-PAYPAL-APPLICATION-ID headers.
	 */
	synchronized void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			JSONObject request = new JSONObject(body.toString("UTF-8"));
			String method = exchange.getRequestURI().getPath().substring("/AdaptivePayments/".length());
			if (method.equals("Preapproval")) reply = preapproval(request);
			else if (method.equals("PreapprovalDetails")) reply = details(request);
			else if (method.equals("Pay")) reply = pay(request);
			else reply = error("Unknown operation " + method);
		} catch (Exception e) {
			reply = error("Invalid request: " + e.getMessage());
		}
		byte[] out = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	static JSONObject error(String message) {
		try {
			return new JSONObject().put("responseEnvelope", new JSONObject().put("ack", "Failure"))
					.put("error", new JSONArray().put(new JSONObject().put("message", message)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JSONObject success() throws Exception {
		return new JSONObject().put("responseEnvelope", new JSONObject().put("ack", "Success"));
	}

	/**
	 * Only the maximum and currency are read; startingDate, returnUrl and cancelUrl, which
	 * PayPal's Preapproval operation requires, are not checked.
	 */
	JSONObject preapproval(JSONObject request) throws Exception {
		Preapproval p = new Preapproval();
		p.maxTotal = request.optDouble("maxTotalAmountOfAllPayments", 0);
		p.currency = request.optString("currencyCode", "");
		if (p.maxTotal <= 0) return error("maxTotalAmountOfAllPayments must be positive");
		if (p.currency.length() != 3) return error("Invalid currency code " + p.currency);
		String key = "PA-" + UUID.randomUUID().toString().substring(0, 17).toUpperCase();
		preapprovals.put(key, p);
		return success().put("preapprovalKey", key);
	}

	JSONObject details(JSONObject request) throws Exception {
		Preapproval p = preapprovals.get(request.optString("preapprovalKey"));
		if (p == null) return error("Invalid preapproval key");
		JSONObject reply = success().put("approved", "" + p.approved).put("maxTotalAmountOfAllPayments", p.maxTotal)
				.put("currencyCode", p.currency).put("curPaymentsAmount", p.paid);
		if (p.sender != null) reply.put("senderEmail", p.sender);
		return reply;
	}

	/**
	 * Only receiverList, currencyCode, preapprovalKey and senderEmail are read; actionType,
	 * returnUrl and cancelUrl, which PayPal's Pay operation requires, are not checked.
	 */
	JSONObject pay(JSONObject request) throws Exception {
		JSONArray receivers = request.getJSONObject("receiverList").getJSONArray("receiver");
		String currency = request.optString("currencyCode", "");
		double total = 0;
		List<Payment> due = new ArrayList<Payment>();
		String payKey = "AP-" + UUID.randomUUID().toString().substring(0, 17).toUpperCase();
		for (int i = 0; i < receivers.length(); i++) {
			Payment payment = new Payment();
			payment.payKey = payKey;
			payment.receiver = receivers.getJSONObject(i).getString("email");
			// Amounts are plain decimals with a point, such as 1234.5
			String amount = receivers.getJSONObject(i).getString("amount");
			if (!amount.matches("[0-9]+(\\.[0-9]+)?")) return error("Invalid amount " + amount);
			payment.amount = Double.parseDouble(amount);
			payment.currency = currency;
			if (payment.amount <= 0) return error("Amounts must be positive");
			total += payment.amount;
			due.add(payment);
		}
		if (!request.has("preapprovalKey"))
			return success().put("payKey", payKey).put("paymentExecStatus", "CREATED");

		Preapproval p = preapprovals.get(request.getString("preapprovalKey"));
		if (p == null) return error("Invalid preapproval key");
		if (!p.approved) return success().put("payKey", payKey).put("paymentExecStatus", "CREATED");
		if (!p.currency.equals(currency)) return error("The currency does not match the preapproval");
		if (request.has("senderEmail") && !request.getString("senderEmail").equals(p.sender))
			return error("The sender does not match the preapproval");
		if (p.paid + total > p.maxTotal + 0.000001)
			return error("The payment exceeds the maximum amount of the preapproval");
		p.paid += total;
		payments.addAll(due);
		return success().put("payKey", payKey).put("paymentExecStatus", "COMPLETED");
	}
}
