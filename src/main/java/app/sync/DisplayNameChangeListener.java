/*
 * Finishes a display-name change when its Task completes. On success the name goes into the
 * owner's profileStore, that store is saved as the firebaseID plist and profileUpdatedAction is
 * broadcast. On failure the task's exception goes to the owner's handleError.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class DisplayNameChangeListener implements OnCompleteListener<Void> {
   public final ProfileManager owner;
   public final String displayName;

   public DisplayNameChangeListener(ProfileManager owner, String displayName) {
      this.owner = owner;
      this.displayName = displayName;
   }

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         // The store changes only after success, so a failed change leaves the stored name as it
         // was.
         owner.profileStore.putString("display_name", displayName);
         AppPrefs.savePlist("firebaseID", owner.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         owner.handleError(task.getException());
      }
   }
}
