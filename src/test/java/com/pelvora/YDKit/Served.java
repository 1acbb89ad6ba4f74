/*
 * Serves byte arrays from files by request path on a loopback port picked by the system, answering
 * 404 with no body for unknown paths. Every request, found or not, is counted per path in hits.
 * Tests fill files before or during a test and read hits to see how often a path was fetched. Both
 * maps are concurrent because the server's thread updates them while the test thread reads them.
 */
package com.pelvora.YDKit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Files served over HTTP on loopback, as an update or settings server would serve them. */
class Served {
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
	final HttpServer http;

	Served() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = files.get(path);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
			exchange.close();
		});
		http.start();
	}

	String url(String path) {
		// Port 0 at creation means the real port is only known after binding, so URLs must be
		// built through this method.
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	void stop() {
		http.stop(0);
	}
}
