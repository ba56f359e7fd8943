/*
 * Stand-in for the book server (the outside server the app downloads unit zips from). It is not
 * part of the app: runs and tests start it on 127.0.0.1 and point BookAssets.localServerUrl at it
 * (system property nce.bookServer). It serves the zip of a unit, e.g. GET /NCE1_1_24.zip, over
 * HTTP with Content-Length and single Range requests; the zips are made by UnitZips.
 */
package bookserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BookServer {

	/** Body bytes sent since start (tests may reset it). */
	public static final AtomicLong bytesServed = new AtomicLong();

	/** While a test sets it, bodies wait (at most 10 s) for its count-down: a download in progress. */
	public static volatile CountDownLatch hold;

	private static HttpServer server;
	private static ExecutorService executor;

	/** Starts the server on a free port; returns its base URL, e.g. "http://127.0.0.1:40123/". */
	public static String start() throws IOException {
		return start(0);
	}

	/** Starts the server on the given port (0: a free one), or returns the running one's URL. */
	public static synchronized String start(int port) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			executor = Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "book-server");
				thread.setDaemon(true);
				return thread;
			});
			server.setExecutor(executor);
			server.createContext("/", BookServer::handle);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] zip = UnitZips.unitZip(exchange.getRequestURI().getPath().substring(1));
			if (zip == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			Headers headers = exchange.getResponseHeaders();
			headers.set("Content-Type", "application/zip");
			headers.set("Accept-Ranges", "bytes");
			int start = 0, end = zip.length - 1, code = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=")) {
				// "bytes=<start>-" or "bytes=<start>-<end>"
				String[] parts = range.substring(6).split("-", -1);
				start = Integer.parseInt(parts[0].trim());
				if (!parts[1].trim().isEmpty()) {
					end = Math.min(Integer.parseInt(parts[1].trim()), zip.length - 1);
				}
				if (start > end) {
					headers.set("Content-Range", "bytes */" + zip.length);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				headers.set("Content-Range", "bytes " + start + "-" + end + "/" + zip.length);
				code = 206;
			}
			int length = end - start + 1;
			if (exchange.getRequestMethod().equals("HEAD")) {
				headers.set("Content-Length", String.valueOf(length));
				exchange.sendResponseHeaders(code, -1);
				return;
			}
			exchange.sendResponseHeaders(code, length);
			CountDownLatch gate = hold;
			if (gate != null) {
				gate.await(10, TimeUnit.SECONDS);
			}
			OutputStream out = exchange.getResponseBody();
			for (int pos = start; pos <= end; pos += 8192) {
				int n = Math.min(8192, end + 1 - pos);
				out.write(zip, pos, n);
				bytesServed.addAndGet(n);
			}
		} catch (IOException e) {
			// the client went away, e.g. a paused or cancelled download
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}
}
