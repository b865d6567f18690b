package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

/**
 * Runs when the account's deletion finishes: the stored profile is cleared and the deleted uid goes
 * out with profileDeletedAction, so the leaderboard user is deleted too.
 */
public class ProfileDeleteListener implements OnCompleteListener<Void> {
   public final ProfileManager state;
   public final String uid;

   public ProfileDeleteListener(ProfileManager state, String uid) {
      this.state = state;
      this.uid = uid;
   }

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         for (String key : state.profileStore.keys()) {
            state.profileStore.remove(key);
         }
         AppPrefs.savePlist("firebaseID", state.profileStore);
         TappedApp.broadcastWithTag(ProfileManager.profileDeletedAction, -1, uid);
      } else {
         state.handleError(task.getException());
      }
   }
}
