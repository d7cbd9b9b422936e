// Stand-in for Firebase Cloud Messaging (token and delivery come from Google Play services, not here):
// gives this install's push token, made once at random.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
	private final String token = "stand-in-push-token:" + UUID.randomUUID();

	private FirebaseMessaging() {}

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	/** Nothing registers on its own here; the token is there from the start. */
	public void setAutoInitEnabled(boolean enabled) {}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}
}
