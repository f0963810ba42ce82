/*
 * Stand-in for the two servers the client talks to, which can't be had here: a plain stand-in for
 * the passport (sign-in) server at /authenticate, and a small working replacement for the service
 * on every other path. Listens on 127.0.0.1 only.
 *
 * Run: java stubs/PassportServiceStub.java PORT USER PASSWORD
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PassportServiceStub {
	private static final String CERT_NAME = "MicexPassportCert";
	private static final Set<String> tokens = new HashSet<>();
	private static final Map<String, List<String>> bodies = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();

	public static void main(final String[] args) throws IOException {
		final String credentials = "Basic " + Base64.getEncoder().encodeToString(
				(args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/authenticate", exchange -> authenticate(exchange, credentials));
		server.createContext("/", PassportServiceStub::service);
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + args[0] + "/");
	}

	/**
	 * passport: a cookie for the right Basic credentials, a challenge otherwise
	 */
	private static void authenticate(final HttpExchange exchange, final String credentials) throws IOException {
		if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"passport\"");
			send(exchange, 401, "");
			return;
		}
		final byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		tokens.add(token);
		exchange.getResponseHeaders().add("Set-Cookie", CERT_NAME + "=" + token + "; Path=/");
		send(exchange, 200, "");
	}

	/**
	 * service: keeps, lists and removes JSON bodies under each path
	 */
	private static void service(final HttpExchange exchange) throws IOException {
		if (!signedIn(exchange.getRequestHeaders().get("Cookie"))) {
			send(exchange, 401, "");
			return;
		}
		final String path = exchange.getRequestURI().getPath();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		final List<String> kept = bodies.computeIfAbsent(path, key -> new ArrayList<>());
		switch (exchange.getRequestMethod()) {
		case "POST":
			kept.add(body);
			break;
		case "DELETE":
			kept.removeIf(body::equals);
			break;
		case "GET":
			final String query = exchange.getRequestURI().getQuery();
			if (query != null) {
				for (final String pair : query.split("&")) {
					if (pair.startsWith("filename=")) {
						exchange.getResponseHeaders().add("Content-Disposition",
								"attachment; filename=\"" + pair.substring("filename=".length()) + "\"");
					}
				}
			}
			break;
		default:
			send(exchange, 405, "");
			return;
		}
		send(exchange, 200, "[" + String.join(",", kept) + "]");
	}

	private static boolean signedIn(final List<String> cookies) {
		if (cookies != null) {
			for (final String cookie : cookies) {
				for (final String pair : cookie.split(";")) {
					final String[] nameValue = pair.trim().split("=", 2);
					if (nameValue.length == 2 && CERT_NAME.equals(nameValue[0]) && tokens.contains(nameValue[1])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void send(final HttpExchange exchange, final int status, final String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
