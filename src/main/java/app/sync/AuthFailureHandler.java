package app.sync;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.welriria.app.TappedApp;

/**
 * Failure callback for CloudDataSource auth. A UserRecoverableAuthIOException starts the intent it carries; any other failure
 * is decided by network state.
 */
public final class AuthFailureHandler implements OnFailureListener {
    public final CloudDataSource owner;

    public AuthFailureHandler(CloudDataSource dataRoot) {
        owner = dataRoot;
    }

    @Override
    public final void onFailure(Exception exception) {
        CloudDataSource manager = owner;
        if (exception instanceof UserRecoverableAuthIOException) {
            // the user has to grant access first
            ComponentActivity activity = TappedApp.currentActivity;
            UserRecoverableAuthException cause = ((UserRecoverableAuthIOException) exception).getCause();
            // The activity result comes back under request code 104.
            activity.startActivityForResult(cause.getIntent(), 104);
        } else {
            TappedApp.showSpinner(null);
            // Any other failure still counts as auth success while online; only an offline device
            // reports failure.
            if (TappedApp.isNetworkConnected()) {
                manager.onAuthSuccess();
            } else {
                manager.onAuthFailure();
            }
        }
    }
}
