/*
 * Finishes an email change when its Task completes. On success the address goes into the owner's
 * profileStore, that store is saved as the firebaseID plist and profileUpdatedAction is broadcast.
 * On failure the task's exception goes to the owner's handleError.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class EmailChangeListener implements OnCompleteListener<Void> {
   public final ProfileManager owner;
   public final String email;

   public EmailChangeListener(ProfileManager owner, String email) {
      this.owner = owner;
      this.email = email;
   }

   @Override
   public void onComplete(Task<Void> task) {
      // Nothing is stored unless the task succeeded, so the kept address matches the account.
      if (task.isSuccessful()) {
         owner.profileStore.putString("email_address", email);
         AppPrefs.savePlist("firebaseID", owner.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         owner.handleError(task.getException());
      }
   }
}
