/*
 * Forwards any failure of a Play services task to the owning CloudDataSource's onSyncFailed. The
 * exception itself is not passed on.
 */
package app.sync;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureForwarder implements OnFailureListener {

    public final CloudDataSource owner;

    public FailureForwarder(CloudDataSource owner) {
        this.owner = owner;
    }

    @Override
    public final void onFailure(Exception e) {
        CloudDataSource manager = this.owner;
        manager.onSyncFailed();
    }
}
