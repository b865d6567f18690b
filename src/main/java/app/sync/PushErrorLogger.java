/*
 * Push SDK callback that logs the exception message under the RTPushwooshManager tag when an
 * operation fails. Successes, and failures without an exception, log nothing.
 */
package app.sync;

import android.util.Log;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.welriria.app.PushWooshManager;

import java.util.Objects;

public final class PushErrorLogger implements Callback {

    public final PushWooshManager manager;

    public PushErrorLogger(PushWooshManager manager) {
        this.manager = manager;
    }

    @Override
    public final void process(Result result) {
        Objects.requireNonNull(this.manager);

        if (!result.isSuccess()) {
            Exception exception = result.getException();
            if (exception != null) {
                // valueOf logs a null message as the text "null".
                Log.e("RTPushwooshManager", String.valueOf(exception.getMessage()));
            }
        }
    }
}
