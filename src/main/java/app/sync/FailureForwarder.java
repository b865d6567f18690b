package app.sync;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureForwarder implements OnFailureListener {

    public final DriveMirrorManager owner;

    public FailureForwarder(DriveMirrorManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onFailure(Exception e) {
        DriveMirrorManager manager = this.owner;
        manager.onSyncFailed();
    }
}
