package app.sync;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.welriria.app.TappedApp;

/**
 * Failure callback for CloudDataSource auth. A d_2 starts the intent it carries; any other failure
 * is decided by network state.
 */
public final class AuthFailureHandler implements d.d.b.b.l.e_2 {
    public final CloudDataSource owner;

    public AuthFailureHandler(CloudDataSource dataRoot) {
        owner = dataRoot;
    }

    @Override
    public final void b(Exception exception) {
        CloudDataSource manager = owner;
        if (exception instanceof d.d.c.a.b.c.a.a.a.d_2) {
            // the user has to grant access first
            ComponentActivity activity = TappedApp.currentActivity;
            d.d.b.b.b.d_2 cause = ((d.d.c.a.b.c.a.a.a.d_2) exception).getCause();
            // The activity result comes back under request code 104.
            activity.startActivityForResult(cause.a != null ? new Intent(cause.a) : null, 104);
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
