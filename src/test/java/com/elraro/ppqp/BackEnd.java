package com.elraro.ppqp;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The shop's back end for the tests: the files of stubs/server on the port the app's strings name,
 * as the README's start serves them, with a body a test may put in a file's place, or cut off. It
 * keeps the body of the last request that sent one.
 */
public class BackEnd {
	public static final String BASE = "http://localhost:8765";
	private static final Path ROOT = Paths.get("stubs/server");
	private static final Map<String, byte[]> bodies = new HashMap<>();
	private static final Map<String, byte[]> cut = new HashMap<>();
	private static HttpServer server;
	public static volatile byte[] lastRequestBody;

	public static void start() throws IOException {
		// Stops any earlier server first, because a second server on the same port would fail to
		// bind.
		stop();
		bodies.clear();
		cut.clear();
		// The port comes from BASE, so the URL the tests build and the port the server listens on
		// stay the same (8765).
		server = HttpServer.create(new InetSocketAddress("localhost", new URL(BASE).getPort()), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream read = new ByteArrayOutputStream();
				// Reads the whole request body before answering. A request with no body leaves
				// lastRequestBody as the last non-empty one.
				in.transferTo(read);
				if (read.size() > 0) {
					lastRequestBody = read.toByteArray();
				}
			}
			if (cut.containsKey(path)) {
				// Length 0 means a chunked body with no length given. After the partial bytes, the
				// exception closes the exchange with no end marker, so the client sees the
				// connection drop mid-body.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(cut.get(path));
				exchange.getResponseBody().flush();
				throw new RuntimeException("connection lost");
			}
			// Normalizing and then checking startsWith(ROOT) keeps a path such as "/../x" from
			// reading outside stubs/server; such paths get 404.
			Path file = ROOT.resolve(path.substring(1)).normalize();
			byte[] body = bodies.containsKey(path) ? bodies.get(path)
					: file.startsWith(ROOT) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			int status = body == null ? 404 : 200;
			body = body == null ? new byte[0] : body;
			// Here -1 means no body at all, where 0 would mean chunked, so an empty answer is sent
			// with no body.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** Answers the path with this body from now on. */
	public static void serve(String path, byte[] body) {
		bodies.put(path, body);
	}

	/** Answers the path with the start of this body, then drops the connection. */
	public static void cut(String path, byte[] start) {
		cut.put(path, start);
	}

	public static void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}
}
