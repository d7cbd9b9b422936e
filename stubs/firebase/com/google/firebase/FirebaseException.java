// Stand-in for the Firebase SDK (not served here): the exception type of its failures.
package com.google.firebase;

public class FirebaseException extends Exception {
	public FirebaseException(String message) {
		super(message);
	}
}
