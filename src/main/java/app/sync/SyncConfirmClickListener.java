/*
 * Dialog button handler that calls confirmSync on its CloudDataSource, whichever button index was
 * pressed.
 */
package app.sync;

import android.content.DialogInterface;

public class SyncConfirmClickListener implements DialogInterface.OnClickListener {
   public final CloudDataSource sync;

   public SyncConfirmClickListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      sync.confirmSync();
   }
}
