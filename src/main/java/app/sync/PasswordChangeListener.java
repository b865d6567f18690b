/*
 * Completion handler for a no-result task. On success it saves the owner's profileStore as plist
 * text under the firebaseID preference, then broadcasts ProfileManager.profileUpdatedAction. On
 * failure it hands the exception to the owner's handleError.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class PasswordChangeListener implements OnCompleteListener<Void> {
   public final ProfileManager owner;
   public final String password;

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         AppPrefs.savePlist("firebaseID", owner.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         owner.handleError(task.getException());
      }
   }

   public PasswordChangeListener(ProfileManager owner, String password) {
      this.owner = owner;
      this.password = password;
   }
}
