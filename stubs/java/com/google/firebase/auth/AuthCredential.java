/*
 * Stand-in for Firebase Authentication's AuthCredential (not served): an e-mail and password
 * made by the EmailAuthProvider stand-in.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
