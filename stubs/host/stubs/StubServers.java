// Stand-in for the maker's servers, which can't be had here, on this machine (127.0.0.1:443, HTTPS with the
// build's self-signed certificate; stubs/hosts points the host names here):
// - the chat server's push API, chat-server.example/chat/push/register and /status, which binds a push token
//   to a chat session that the chat's login gave out (addSession plays the login's part);
// - the release server, updates.example/chat/updates/<file>, serving the files that the publisher puts in
//   releaseFolder().
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {
	private static StubServers running;

	/** A chat session: its expiry and the push token bound to its device, if any. */
	private record Session(long expiresAt, String deviceId, String pushToken) {}

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Path releases;

	private StubServers() throws Exception {
		releases = Files.createTempDirectory("releases");
		var password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		var keys = KeyStore.getInstance("PKCS12");
		try (var input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(input, password);
		}
		var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		var tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/chat/push/", this::push);
		server.createContext("/chat/updates/", this::release);
		server.start();
	}

	/** The servers of this process, started on first use. */
	public static synchronized StubServers get() throws Exception {
		if (running == null) running = new StubServers();
		return running;
	}

	/** The chat's login gave out this session. */
	public void addSession(String session, long expiresAt) {
		sessions.put(session, new Session(expiresAt, UUID.randomUUID().toString(), null));
	}

	/** The session logged out. */
	public void endSession(String session) {
		sessions.remove(session);
	}

	/** The push token bound to the session's device, or null. */
	public String pushToken(String session) {
		var known = sessions.get(session);
		return known == null ? null : known.pushToken();
	}

	/** The push service dropped the session's token, as when it rotates it. */
	public void forgetToken(String session) {
		sessions.computeIfPresent(session, (key, known) -> new Session(known.expiresAt(), known.deviceId(), null));
	}

	public Path releaseFolder() {
		return releases;
	}

	private void push(HttpExchange exchange) throws IOException {
		try (exchange) {
			var authorization = exchange.getRequestHeaders().getFirst("Authorization");
			var session = authorization != null && authorization.startsWith("Bearer ")
					? authorization.substring(7) : "";
			var known = sessions.get(session);
			if (!"chat-server.example".equals(host(exchange))) {send(exchange, 404, "{}"); return;}
			if (known == null || known.expiresAt() <= System.currentTimeMillis()) {send(exchange, 401, "{}"); return;}
			var path = exchange.getRequestURI().getPath();
			var binding = new JSONObject().put("deviceId", known.deviceId()).put("expiresAt", known.expiresAt());
			if (path.equals("/chat/push/register") && exchange.getRequestMethod().equals("POST")) {
				var body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (body.isNull("pushToken")) {
					forgetToken(session);
					send(exchange, 200, "{}");
				} else {
					sessions.put(session, new Session(known.expiresAt(), known.deviceId(), body.getString("pushToken")));
					send(exchange, 200, binding.toString());
				}
			} else if (path.equals("/chat/push/status") && exchange.getRequestMethod().equals("GET")) {
				send(exchange, known.pushToken() == null ? 404 : 200, known.pushToken() == null ? "{}" : binding.toString());
			} else {
				send(exchange, 404, "{}");
			}
		} catch (JSONException invalid) {
			send(exchange, 400, "{}");
		}
	}

	private void release(HttpExchange exchange) throws IOException {
		try (exchange) {
			var name = exchange.getRequestURI().getPath().substring("/chat/updates/".length());
			var file = releases.resolve(name);
			if (!"updates.example".equals(host(exchange)) || name.isEmpty() || name.contains("/")
					|| !Files.isRegularFile(file) || !exchange.getRequestMethod().equals("GET")) {
				send(exchange, 404, "Not found");
				return;
			}
			exchange.sendResponseHeaders(200, Files.size(file));
			Files.copy(file, exchange.getResponseBody());
		}
	}

	private static String host(HttpExchange exchange) {
		var host = exchange.getRequestHeaders().getFirst("Host");
		return host == null ? "" : host.replaceFirst(":443$", "");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		var bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
