/*
 * Runs a JDK HttpServer on a free loopback port and sets the JVM-wide http.proxyHost and
 * http.proxyPort. Plain-http requests in the process then reach it as a proxy, whatever host the
 * URL names. Tests register a fixed answer per path with serve, serveAfter or serveHeaders; each
 * handler counts its requests, and hits(path) reads the count. close clears the properties and
 * stops the server, so it belongs in try-with-resources.
 */
package com.ixbelix.hitss.populer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server on 127.0.0.1 that stands in for the hosts the playlists name: the JVM's
 * http.proxyHost setting points every plain-http request of the app at it, and it answers by path.
 */
final class LocalWeb implements AutoCloseable {
	private final HttpServer server;
	/**
	 * One counter per registered path. Handlers increment them on server threads while the test
	 * thread reads them.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	LocalWeb() throws IOException {
		// Port 0 asks the system for a free port; backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The real port is known only after binding, so it is read from the server's address.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Serves body with the given status and content type at path. */
	LocalWeb serve(String path, int status, String contentType, byte[] body) {
		// Each path may be registered once per server, since HttpServer.createContext rejects a
		// path that already has a context.
		hits.put(path, new AtomicInteger());
		server.createContext(path, exchange -> {
			hits.get(path).incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of -1 means no body. Any other value is sent as a fixed length, e.g. 20000
			// for the 20000-byte array.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	LocalWeb serve(String path, int status, String contentType, String body) {
		return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** As serve, but each answer is held back until the test counts gate down (at most 10 s). */
	LocalWeb serveAfter(java.util.concurrent.CountDownLatch gate, String path, int status, String contentType, String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		hits.put(path, new AtomicInteger());
		server.createContext(path, exchange -> {
			hits.get(path).incrementAndGet();
			try {
				// await returns after 10 s even if the gate was never counted down, and the answer
				// is sent anyway, so the exchange always ends.
				gate.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the answer is still sent.
				Thread.currentThread().interrupt();
			}
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		return this;
	}

	/** Answers path with 200, no body and the given response headers: name, value, name, value... */
	LocalWeb serveHeaders(String path, String... headers) {
		hits.put(path, new AtomicInteger());
		server.createContext(path, exchange -> {
			hits.get(path).incrementAndGet();
			// headers is read in name/value pairs, so it must have an even length.
			for (int i = 0; i < headers.length; i += 2) {
				exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		return this;
	}

	/** How many requests reached path. */
	int hits(String path) {
		// Only paths registered here have a counter; for any other path, get returns null and this
		// throws NullPointerException.
		return hits.get(path).get();
	}

	/** An RSS feed with one episode per title, each enclosing http://example.com/episodes/N.mp3. */
	static String feed(String channel, String... episodes) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < episodes.length; i++) {
			// Numbering starts at 1: for "Ep 1", "Ep 2" the enclosures end in /episodes/1.mp3 and
			// /episodes/2.mp3, the paths other tests serve.
			items.append("<item><title>").append(episodes[i]).append("</title><description>Episode ").append(i + 1)
					.append("</description><enclosure url=\"http://example.com/episodes/").append(i + 1)
					.append(".mp3\" type=\"audio/mpeg\" length=\"1000\"/></item>");
		}
		return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + channel
				+ "</title><description>A test feed</description><link>http://example.com/</link>" + items + "</channel></rss>";
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}
}
