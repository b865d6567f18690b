/*
 * Stand-in for Firebase Authentication's FirebaseUser (not served): one in-memory account of the
 * FirebaseAuth stand-in. Changing the e-mail or password and deleting the account need a sign-in
 * or re-authentication within the last five minutes, as the service asks. Called members only.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Each account change here settles at once in memory and returns an already finished Task, whereas
 * Firebase's tasks complete only after the service answers.
 */
public class FirebaseUser {

    static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000L;

    private static final SecureRandom random = new SecureRandom();

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    private byte[] salt;
    private byte[] passwordHash;
    long signInTime;

    FirebaseUser(FirebaseAuth auth, String email, String password) {
        this.auth = auth;
        StringBuilder id = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 28; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        this.uid = id.toString();
        this.email = email.trim();
        setPassword(password);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String newEmail) {
        FirebaseAuthException error = checkRecentLogin();
        if (error == null) error = FirebaseAuth.checkEmail(newEmail);
        if (error != null) return Tasks.forException(error);
        synchronized (FirebaseAuth.accounts) {
            FirebaseUser other = FirebaseAuth.accounts.get(FirebaseAuth.key(newEmail));
            // An address that another account already has fails with a plain
            // FirebaseAuthException, whereas Firebase gives FirebaseAuthUserCollisionException.
            if (other != null && other != this)
                return Tasks.forException(new FirebaseAuthException("That e-mail address already has an account."));
            FirebaseAuth.accounts.remove(FirebaseAuth.key(email));
            email = newEmail.trim();
            FirebaseAuth.accounts.put(FirebaseAuth.key(email), this);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updatePassword(String password) {
        FirebaseAuthException error = checkRecentLogin();
        if (error == null) error = checkPassword(password);
        if (error != null) return Tasks.forException(error);
        setPassword(password);
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!FirebaseAuth.key(credential.email).equals(FirebaseAuth.key(email)))
            return Tasks.forException(new FirebaseAuthException("Those credentials belong to another account."));
        // A wrong password fails with a plain FirebaseAuthException, whereas Firebase gives
        // FirebaseAuthInvalidCredentialsException.
        if (!passwordMatches(credential.password))
            return Tasks.forException(new FirebaseAuthException("Wrong password."));
        signInTime = System.currentTimeMillis();
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuthException error = checkRecentLogin();
        if (error != null) return Tasks.forException(error);
        synchronized (FirebaseAuth.accounts) {
            FirebaseAuth.accounts.remove(FirebaseAuth.key(email));
        }
        if (auth.getCurrentUser() == this) auth.setCurrentUser(null);
        return Tasks.forResult(null);
    }

    boolean passwordMatches(String password) {
        return password != null && MessageDigest.isEqual(passwordHash, hash(salt, password));
    }

    private void setPassword(String password) {
        salt = new byte[16];
        random.nextBytes(salt);
        passwordHash = hash(salt, password);
    }

    private FirebaseAuthException checkRecentLogin() {
        if (System.currentTimeMillis() - signInTime > RECENT_LOGIN_MILLIS)
            return new FirebaseAuthRecentLoginRequiredException("Sign in again before making this change.");
        return null;
    }

    static FirebaseAuthException checkPassword(String password) {
        // A password under six characters fails with a plain FirebaseAuthException, whereas
        // Firebase gives FirebaseAuthWeakPasswordException.
        if (password == null || password.length() < 6)
            return new FirebaseAuthException("A password needs at least 6 characters.");
        return null;
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
