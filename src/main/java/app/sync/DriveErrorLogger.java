/*
 * Logs a failed Drive file query, with its exception, under the RTDriveMirrorManager tag. INSTANCE
 * holds no state, so one listener can be reused.
 */
package app.sync;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class DriveErrorLogger implements OnFailureListener {
    public static final DriveErrorLogger INSTANCE = new DriveErrorLogger();

    @Override
    public final void onFailure(Exception it) {
        Log.e("RTDriveMirrorManager", "Unable to query files.", it);
    }
}
