/*
 * Stand-in for Firebase Authentication's AuthResult (not served): the result of a sign-in or
 * account creation by the FirebaseAuth stand-in.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
