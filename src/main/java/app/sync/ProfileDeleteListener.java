package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

/**
 * Runs when the account's deletion finishes: the stored profile is cleared and the deleted uid goes
 * out with profileDeletedAction, so the leaderboard user is deleted too.
 */
public class ProfileDeleteListener implements OnCompleteListener<Void> {
   public final ProfileManager owner;
   public final String uid;

   public ProfileDeleteListener(ProfileManager owner, String uid) {
      this.owner = owner;
      this.uid = uid;
   }

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         for (String key : owner.profileStore.keys()) {
            owner.profileStore.remove(key);
         }
         AppPrefs.savePlist("firebaseID", owner.profileStore);
         TappedApp.broadcastWithTag(ProfileManager.profileDeletedAction, -1, uid);
      } else {
         owner.handleError(task.getException());
      }
   }
}
