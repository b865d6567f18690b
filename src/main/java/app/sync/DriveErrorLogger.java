package app.sync;

import android.util.Log;

/**
 * Shared failure callback that only logs under the RTDriveMirrorManager tag.
 */
public final class DriveErrorLogger implements d.d.b.b.l.e_2 {
    public static final DriveErrorLogger INSTANCE = new DriveErrorLogger();

    @Override
    public final void b(Exception it) {
        Log.e("RTDriveMirrorManager", "Unable to query files.", it);
    }
}
