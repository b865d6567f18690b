package app.sync;

public final class DriveSyncListener implements d.d.b.b.l.f_2 {
   public final CloudDataSource sync;

   public DriveSyncListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public final void a(Object result) {
      sync.onFileUpdated();
   }
}
