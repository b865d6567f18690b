/*
 * Dialog button handler that records cloudFirstRun as true and then calls enableCloud on its
 * CloudDataSource, in that order.
 */
package app.sync;

import android.content.DialogInterface;

public class FirstRunRetryListener implements DialogInterface.OnClickListener {
   public final CloudDataSource sync;

   public FirstRunRetryListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      AppPrefs.putBoolean("cloudFirstRun", true);
      sync.enableCloud();
   }
}
