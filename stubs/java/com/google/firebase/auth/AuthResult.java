/*
 * Stand-in for Firebase Authentication's AuthResult (not served): the result of a sign-in or
 * account creation by the FirebaseAuth stand-in; the app reads none of its members.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
