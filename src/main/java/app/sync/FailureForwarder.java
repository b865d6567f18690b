package app.sync;

public final class FailureForwarder implements d.d.b.b.l.e_2 {

    public final DriveMirrorManager owner;

    public FailureForwarder(DriveMirrorManager owner) {
        this.owner = owner;
    }

    @Override
    public final void b(Exception e) {
        DriveMirrorManager manager = this.owner;
        manager.onSyncFailed();
    }
}
