/*
 * Logs the outcome of a Pushwoosh push registration under the tag RTPushwooshManager: the returned
 * data at debug level on success, or the exception's message at error level on failure.
 */
package app.sync;

import android.util.Log;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.welriria.app.PushWooshManager;

public final class PushRegisterCallback implements Callback {

    public final PushWooshManager manager;

    public PushRegisterCallback(PushWooshManager manager) {
        this.manager = manager;
    }

    @Override
    public final void process(Result result) {
        if (result.isSuccess()) {
            Log.d("RTPushwooshManager", "Registered for push notifications: " + result.getData());
        } else {
            Exception exception = result.getException();
            // A failed result may carry no exception, and then nothing is logged.
            if (exception != null) {
                Log.e("RTPushwooshManager", exception.getMessage());
            }
        }
    }
}
