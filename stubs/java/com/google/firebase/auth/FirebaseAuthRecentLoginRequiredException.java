/*
 * Stand-in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException (not served):
 * the FirebaseUser stand-in refuses a sensitive change when the last sign-in is too old.
 */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}
