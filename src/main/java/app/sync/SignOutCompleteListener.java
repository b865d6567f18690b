/*
 * Completion handler that clears the CloudDataSource's account and signed-in flag whether or not
 * the task succeeded. It then reinitializes the current activity's data source with 0.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class SignOutCompleteListener implements OnCompleteListener<Void> {
   public final CloudDataSource sync;

   public SignOutCompleteListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public void onComplete(Task<Void> task) {
      sync.signInAccount = null;
      sync.signedIn = false;
      TappedApp.currentActivity.initDataSource(0);
   }
}
