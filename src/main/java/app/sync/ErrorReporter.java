/*
 * Reports an upload error to the user. With no network, or on any SSL failure, it shows a short
 * "no internet" toast. Otherwise it broadcasts the error's message through
 * StravaUploader.broadcastError with code 0.
 */
package app.sync;

import android.widget.Toast;

import com.welriria.app.TappedApp;

import javax.net.ssl.SSLException;

/**
 * Displays Strava error message if network is available.
 */
public class ErrorReporter implements Runnable {
    public final StravaUploader owner;
    public final Throwable error;

    public ErrorReporter(StravaUploader owner, Throwable error) {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run() {
        if (!TappedApp.isNetworkConnected() || error instanceof SSLException) {
            TappedApp.showToast("There Is No Internet Connection", Toast.LENGTH_SHORT);
        } else {
            StravaUploader.broadcastError(owner, 0, "Strava Error", error.getMessage());
        }
    }
}
