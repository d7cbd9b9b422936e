/*
 * Keeps this device's push token registered with the chat server for the signed-in session and
 * records the result in private preferences. register saves the session, fetches a Firebase token
 * and posts it on a single background executor. clear wipes the store and unregisters, and
 * refreshToken re-runs register with the stored session. A generation counter, bumped by register
 * and clear, lets an in-flight registration see that it has been superseded. registeringGeneration
 * and refreshPending hold back a token refresh until the running registration completes, and these
 * three fields are only touched under the class lock.
 */
package sk.torvitor.chat.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class PushRegistration {
	private static final String STORE = "torvitor_push_registration";
	/**
	 * A single thread, so unregister, register and refresh network calls run one at a time, in the
	 * order they are submitted.
	 */
	private static final ExecutorService IO = Executors.newSingleThreadExecutor();
	private static int generation;
	private static int registeringGeneration;
	private static boolean refreshPending;
	/**
	 * Read without the lock by the messaging service, hence volatile.
	 */
	static volatile boolean foreground;

	private PushRegistration() {}

	static SharedPreferences store(Context context) {
		return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
	}

	static boolean enabled(Context context) {
		return context.getSharedPreferences("torvitor_chat_preferences", Context.MODE_PRIVATE)
				.getBoolean("notifications_enabled", false);
	}

	/**
	 * Bound means an unexpired stored session plus a device id issued by the server; register
	 * removes the id when the session changes, so this stays false until the server confirms.
	 */
	static synchronized boolean bound(Context context) {
		return store(context).getLong("expiresAt", 0) > System.currentTimeMillis()
				&& !store(context).getString("deviceId", "").isEmpty();
	}

	static synchronized void clear(Context context) {
		// Bumping generation makes any running register drop its result at its next check.
		generation++;
		registeringGeneration = 0;
		refreshPending = false;
		var storage = store(context);
		var session = storage.getString("session", "");
		if (!storage.edit().clear().commit())
			Log.e("TorvitorChat", "Push registration cleanup could not be saved.");
		// The old session is read before the wipe, and the server is told to drop the token by
		// sending null under it.
		if (!session.isEmpty()) IO.execute(() -> {
				try {request("/push/register", session, new JSONObject().put("pushToken", JSONObject.NULL));}
				catch (IOException | JSONException failure) {
					Log.e("TorvitorChat",
							"Push unregistration failed: " + failure.getClass().getSimpleName());
				}
			});
		var manager = context.getSystemService(NotificationManager.class);
		if (manager != null) manager.cancel(1);
	}

	interface Completion {void finish(JSONObject result, String error);}

	static void register(Context context, String session, long expiresAt, Completion completion) {
		var app = context.getApplicationContext();
		// The session must be 64 lowercase hex characters and expire in the future; a failure here
		// is reported through completion straight away.
		if (!enabled(app) || !session.matches("[a-f0-9]{64}")
				|| expiresAt <= System.currentTimeMillis()) {
			completion.finish(null, "Najprv povoľ upozornenia a prihlás sa.");
			return;
		}
		final int current;
		synchronized (PushRegistration.class) {
			current = ++generation;
			var storage = store(app);
			// Session and expiry are stored before the token fetch so refreshToken can reuse them,
			// and a different session drops the old deviceId.
			var edit = storage.edit().putString("session", session).putLong("expiresAt", expiresAt);
			if (!session.equals(storage.getString("session", ""))) edit.remove("deviceId");
			if (!edit.commit())
				{Log.e("TorvitorChat", "Push registration storage unavailable.");
				 completion.finish(null, "Nastavenie upozornení sa nepodarilo uložiť."); return;}
			// Marks this generation as the registration in flight, so refreshToken defers instead
			// of starting another one.
			registeringGeneration = current;
		}
		Completion finisher = (result, error) -> {
			var renew = false;
			synchronized (PushRegistration.class) {
				// Only the latest registration clears the mark and takes over a pending refresh;
				// an older, superseded one leaves both to the newer one.
				if (registeringGeneration == current) {
					registeringGeneration = 0;
					renew = refreshPending;
					refreshPending = false;
				}
			}
			completion.finish(result, error);
			if (renew) IO.execute(() -> refreshToken(app));
		};
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (!task.isSuccessful() || task.getResult() == null) {
				Log.e("TorvitorChat", "Firebase notification token unavailable.");
				finisher.finish(null,
						"Google Play neposkytol token upozornení. Skontroluj internet a služby Google Play.");
				return;
			}
			IO.execute(() -> {
				try {
					synchronized (PushRegistration.class) {
						// The generation is checked both before and after the network call,
						// because clear or a newer register may run while this one waits.
						if (generation != current || !enabled(app)) {
							finisher.finish(null, "Nastavenie upozornení bolo zrušené."); return;
						}
					}
					var result = request("/push/register", session,
							new JSONObject().put("pushToken", task.getResult()));
					var deviceId = result.getString("deviceId");
					var actualExpiry = result.getLong("expiresAt");
					// The server must return a 36-character device id and echo the exact expiry
					// that was sent; anything else counts as an invalid response.
					if (!deviceId.matches("[a-f0-9-]{36}") || actualExpiry != expiresAt)
						throw new IllegalStateException("Invalid push registration response.");
					synchronized (PushRegistration.class) {
						if (generation != current || !enabled(app))
							{finisher.finish(null, "Účet alebo nastavenie upozornení sa zmenilo."); return;}
						if (!store(app).edit().putString("session", session)
								.putString("deviceId", deviceId)
								.putLong("expiresAt", actualExpiry).commit())
							throw new IllegalStateException("Storage unavailable.");
					}
					finisher.finish(result, null);
				} catch (IOException | JSONException | IllegalStateException failure) {
					Log.e("TorvitorChat", "Push registration failed: "
							+ failure.getClass().getSimpleName());
					finisher.finish(null,
							"Upozornenia sa nepodarilo pripojiť k serveru. Prihlás sa a skús znova.");
				}
			});
		});
	}

	static synchronized void refreshToken(Context context) {
		// While a registration is in flight the refresh is only flagged, and that registration's
		// finisher starts it afterwards on IO.
		if (registeringGeneration != 0) {refreshPending = true; return;}
		var storage = store(context);
		var session = storage.getString("session", "");
		var expiresAt = storage.getLong("expiresAt", 0);
		if (!enabled(context) || expiresAt <= System.currentTimeMillis() || session.isEmpty()) return;
		register(context, session, expiresAt, (result, error) -> {
			if (error != null)
				Log.e("TorvitorChat", "Push token renewal could not be completed.");
		});
	}

	static JSONObject request(String path, String session, JSONObject body)
			throws IOException, JSONException {
		// Only the two push endpoints are accepted; any other path throws
		// IllegalArgumentException.
		if (!path.equals("/push/register") && !path.equals("/push/status"))
			throw new IllegalArgumentException("Invalid push path.");
		var connection = (HttpsURLConnection) new URL("https://chat-server.example/chat" + path)
				.openConnection();
		// Redirects are not followed, so a redirect status is not 200 and ends in an IOException.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Authorization", "Bearer " + session);
		connection.setRequestProperty("Accept", "application/json");
		try {
			// With a body the request is a fixed-length JSON POST; without one, the default GET is
			// sent.
			if (body != null) {
				var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				connection.setFixedLengthStreamingMode(bytes.length);
				connection.setDoOutput(true);
				try (var output = connection.getOutputStream()) {output.write(bytes);}
			}
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
				throw new IOException("Push HTTP " + connection.getResponseCode());
			try (var input = connection.getInputStream();
					var output = new ByteArrayOutputStream()) {
				var buffer = new byte[1024];
				for (int read; (read = input.read(buffer)) != -1;) {
					// The response is capped at 4096 bytes: exactly 4096 passes, but once four
					// full 1024-byte reads are in, any further byte fails.
					if (output.size() + read > 4096) throw new IOException("Push response too large.");
					output.write(buffer, 0, read);
				}
				return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			}
		} finally {connection.disconnect();}
	}
}
