/*
 * Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth is not
 * served). A plain e-mail/password sign-in service: accounts are kept in this process's memory,
 * passwords are checked against a salted SHA-256 hash. Only the members the app calls exist.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    /** The accounts, by lower-case e-mail address. */
    static final Map<String, FirebaseUser> accounts = new HashMap<>();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Firebase keeps the signed-in user across app restarts, but this field starts null in each
     * process.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    /** The listener hears the current state once, then every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        handler.post(() -> listener.onAuthStateChanged(this));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        setCurrentUser(null);
    }

    /**
     * Firebase creates the account on its servers and finishes the task later, failing with
     * specific subclasses such as FirebaseAuthUserCollisionException; here the task is already
     * complete when returned, and each failure is a plain FirebaseAuthException.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (accounts) {
            FirebaseAuthException error = checkEmail(email);
            if (error == null) error = FirebaseUser.checkPassword(password);
            if (error == null && accounts.containsKey(key(email)))
                error = new FirebaseAuthException("That e-mail address already has an account.");
            if (error != null) return Tasks.forException(error);
            FirebaseUser user = new FirebaseUser(this, email, password);
            accounts.put(key(email), user);
            return signedIn(user);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (accounts) {
            user = email == null ? null : accounts.get(key(email));
        }
        if (user == null)
            return Tasks.forException(new FirebaseAuthException("No account has that e-mail address."));
        if (!user.passwordMatches(password))
            return Tasks.forException(new FirebaseAuthException("Wrong password."));
        return signedIn(user);
    }

    /** No mail leaves this stand-in: the request succeeds for a known address only. */
    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (accounts) {
            if (email == null || !accounts.containsKey(key(email)))
                return Tasks.forException(new FirebaseAuthException("No account has that e-mail address."));
        }
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        user.signInTime = System.currentTimeMillis();
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult() {});
    }

    void setCurrentUser(FirebaseUser user) {
        if (currentUser == user) return;
        currentUser = user;
        for (AuthStateListener listener : listeners) handler.post(() -> listener.onAuthStateChanged(this));
    }

    static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static FirebaseAuthException checkEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return new FirebaseAuthException("That is not a valid e-mail address.");
        return null;
    }
}
