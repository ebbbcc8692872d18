// The replacement server for Locum's REST API: a stand-in written for running and testing the
// app here. This file starts and stops it and carries each HTTP exchange to Api.
package locum.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves http://127.0.0.1:8080/Locum/ from memory. Tests call start() (once per JVM, the same
 * instance after that) and reset() between tests, and read what it holds through store.
 */
public class LocumServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8080;
	public static final String PREFIX = "/Locum/";

	private static LocumServer sRunning;

	public final Store store = new Store();
	private final Api api = new Api(store);
	private HttpServer server;

	public static synchronized LocumServer start() {
		if (sRunning == null) {
			LocumServer s = new LocumServer();
			try {
				s.server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot listen on " + HOST + ":" + PORT, e);
			}
			s.server.createContext("/", s::serve);
			s.server.start();
			sRunning = s;
		}
		return sRunning;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Locum replacement server on http://" + HOST + ":" + PORT + PREFIX);
		Thread.currentThread().join();
	}

	/** Forgets all users, clinics, jobs and messages, and seeds the specialities again. */
	public void reset() {
		store.reset();
	}

	public void stop() {
		synchronized (LocumServer.class) {
			server.stop(0);
			if (sRunning == this) {
				sRunning = null;
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call call = new Call(exchange);
			synchronized (store) {
				reply = api.handle(call);
			}
		} catch (Fail f) {
			reply = Reply.text(f.status, f.getMessage());
		} catch (RuntimeException e) {
			reply = Reply.text(500, "Server error: " + e);
		}
		byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=UTF-8");
		if (reply.status == 401) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Locum\"");
		}
		exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A request: method, path after /Locum/ (decoded), query parameters, body, headers. */
	static class Call {
		final String method;
		final String path;
		final Map<String, String> query;
		final String body;
		final String authorization;

		Call(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			String full = exchange.getRequestURI().getPath();
			if (!full.startsWith(PREFIX)) {
				throw new Fail(404, "Not found: " + full);
			}
			path = full.substring(PREFIX.length());
			query = parameters(exchange.getRequestURI().getRawQuery(), false);
			body = read(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Type"));
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
		}

		/**
		 * The app's client writes a String body in the charset named by its Content-Type, else
		 * ISO-8859-1 (its JSON bodies go as "application/json" with no charset).
		 */
		private static String read(InputStream in, String contentType) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			Charset charset = StandardCharsets.ISO_8859_1;
			int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
			if (at >= 0) {
				try {
					charset = Charset.forName(contentType.substring(at + 8).split(";")[0].trim().replace("\"", ""));
				} catch (IllegalArgumentException e) {
					throw new Fail(400, "Unknown charset: " + contentType);
				}
			}
			return out.toString(charset);
		}
	}

	/**
	 * "a=1&b=x%20y" as a map, UTF-8 decoded. In a form body "+" is a space; in a URL query the
	 * app's client sends spaces as %20 and a plus as %2B, so a bare "+" stays a plus.
	 */
	static Map<String, String> parameters(String raw, boolean form) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null || raw.length() == 0) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(key, form), decode(value, form));
		}
		return map;
	}

	private static String decode(String s, boolean form) {
		try {
			return URLDecoder.decode(form ? s : s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			throw new Fail(400, "Bad encoding: " + s);
		}
	}

	/** What goes back: a status and a plain-text or JSON body. */
	static class Reply {
		final int status;
		final String type;
		final String body;

		private Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String text) {
			return new Reply(status, "text/plain", text);
		}

		static Reply json(String json) {
			return new Reply(200, "application/json", json);
		}
	}

	/** Thrown to answer with a 4xx status and a short plain-text reason. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
