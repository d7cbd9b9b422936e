// Stand-in for Firebase Auth's signed-in user: its ID token names the user's phone number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseUser {
	private final String phoneNumber;

	FirebaseUser(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
		return Tasks.forResult(new GetTokenResult("stand-in-id-token:" + phoneNumber + ":" + UUID.randomUUID()));
	}
}
