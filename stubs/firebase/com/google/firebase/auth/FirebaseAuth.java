// Stand-in for Firebase Auth's phone sign-in service (not served here). verifyPhoneNumber "sends" a random
// 6-digit code by logging it under the tag FirebaseAuthStandIn, as the SMS would arrive; signInWithCredential
// succeeds only with the code sent for that verification id.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseAuth {
	private static final FirebaseAuth INSTANCE = new FirebaseAuth();
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String[]> verifications = new ConcurrentHashMap<>();
	private String languageCode;

	private FirebaseAuth() {}

	public static FirebaseAuth getInstance() {
		return INSTANCE;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/** Returns the verification id; the code goes to the phone number (the log). */
	String sendCode(String phoneNumber) {
		var verificationId = UUID.randomUUID().toString();
		var code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
		verifications.put(verificationId, new String[] {phoneNumber, code});
		Log.i("FirebaseAuthStandIn", "SMS to " + phoneNumber + " (" + languageCode + "): " + code);
		return verificationId;
	}

	public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
		var sent = verifications.get(credential.verificationId);
		if (sent == null || !sent[1].equals(credential.smsCode))
			return Tasks.forException(new FirebaseException("The SMS verification code is invalid."));
		verifications.remove(credential.verificationId);
		var user = new FirebaseUser(sent[0]);
		return Tasks.forResult(() -> user);
	}
}
