// Stand-in for Firebase Auth's phone provider: starts a verification on the stand-in sign-in service and
// reports the sent code to the callbacks on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

public final class PhoneAuthProvider {
	private PhoneAuthProvider() {}

	public static void verifyPhoneNumber(PhoneAuthOptions options) {
		var verificationId = options.auth.sendCode(options.phoneNumber);
		new Handler(Looper.getMainLooper()).post(() ->
				options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
	}

	public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
		return new PhoneAuthCredential(verificationId, smsCode);
	}

	public abstract static class OnVerificationStateChangedCallbacks {
		public abstract void onVerificationCompleted(PhoneAuthCredential credential);

		public abstract void onVerificationFailed(FirebaseException exception);

		public void onCodeSent(String verificationId, ForceResendingToken token) {}
	}

	public static class ForceResendingToken {}
}
