/*
 * Success handler that forwards any completed Drive operation to CloudDataSource.onFileUpdated and
 * ignores the result object.
 */
package app.sync;

import com.google.android.gms.tasks.OnSuccessListener;

public final class DriveSyncListener implements OnSuccessListener {
   public final CloudDataSource sync;

   public DriveSyncListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public final void onSuccess(Object result) {
      sync.onFileUpdated();
   }
}
