/*
 * Stand-in for Firebase Authentication's FirebaseAuthException (not served): a refusal by the
 * FirebaseAuth stand-in, with its message.
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
