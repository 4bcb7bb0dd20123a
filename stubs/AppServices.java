/*
 * Stand-in, not the real servers: it answers over HTTPS on 127.0.0.1:443 for both hosts Yolas talks to,
 * the app services (AppData.BASE_URL, https://appservices.example/AppServices/) and the events service
 * (EventTracker's https://events.example/api/event), so that the app runs here. Its certificate, for both
 * names, is the self-signed one in stubs/appservices.p12 (password changeit), which the tests trust.
 *
 *   java stubs/AppServices.java LATEST OLDEST
 *
 * GET  /AppServices/services/version?app=..&version=..  CRITICAL, BENIGN or NO_UPDATE
 * POST /AppServices/services/user                        a new user id (400 without an email)
 * POST /api/event                                        kept and printed
 * GET  /AppServices/images/{item}/{m|s|empty/m|empty/s}  stubs/images/{item}.png or {item}-empty.png
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves four HTTPS contexts from one TLS context built from the PKCS12 key store, so start must
 * run before stop. The version handler ranks the version query value against oldest and latest by
 * comparing dot-separated numeric fields, with missing or empty fields counting as zero, so 1.2
 * equals 1.2.0 and is below 1.10. Accepted user bodies are stored whole under a random UUID, and
 * event bodies are appended, both in thread-safe collections that callers can read.
 */
public class AppServices {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]*)\"");

	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final String latest;
	private final String oldest;
	private HttpsServer server;

	public AppServices(String latest, String oldest) {
		this.latest = latest;
		this.oldest = oldest;
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		new AppServices(args[0], args[1]).start();
		System.out.println("AppServices stand-in on 127.0.0.1:443");
	}

	public void start() throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs", "appservices.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/AppServices/services/version", this::version);
		server.createContext("/AppServices/services/user", this::user);
		server.createContext("/AppServices/images/", this::image);
		server.createContext("/api/event", this::event);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void version(HttpExchange exchange) throws IOException {
		String version = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("version=")) {
				version = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
			}
		}
		if (compare(version, oldest) < 0) {
			send(exchange, 200, "CRITICAL");
		} else if (compare(version, latest) < 0) {
			send(exchange, 200, "BENIGN");
		} else {
			send(exchange, 200, "NO_UPDATE");
		}
	}

	static int compare(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			int x = i < as.length && !as[i].isEmpty() ? Integer.parseInt(as[i]) : 0;
			int y = i < bs.length && !bs[i].isEmpty() ? Integer.parseInt(bs[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private void user(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher email = EMAIL.matcher(body);
		if (!"POST".equals(exchange.getRequestMethod()) || !email.find() || email.group(1).isEmpty()) {
			send(exchange, 400, "email required");
			return;
		}
		String id = UUID.randomUUID().toString();
		users.put(id, body);
		System.out.println("user " + id + " " + body);
		send(exchange, 200, id);
	}

	private void event(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		events.add(body);
		System.out.println("event " + body);
		send(exchange, 200, "ok");
	}

	private void image(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring("/AppServices/images/".length()).split("/");
		Path png = Paths.get("stubs", "images", parts[0] + (parts.length > 2 && parts[1].equals("empty") ? "-empty" : "") + ".png");
		if (!Files.isRegularFile(png)) {
			send(exchange, 404, "no such image");
			return;
		}
		byte[] bytes = Files.readAllBytes(png);
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
