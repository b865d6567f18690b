/*
 * Dialog button handler that records cloudFirstRun as true and then reinitializes the current
 * activity's data source with argument 0.
 */
package app.sync;

import android.content.DialogInterface;

import com.welriria.app.TappedApp;

public class FirstRunDialogListener implements DialogInterface.OnClickListener {
   public FirstRunDialogListener(CloudDataSource sync) {
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      AppPrefs.putBoolean("cloudFirstRun", true);
      TappedApp.currentActivity.initDataSource(0);
   }
}
