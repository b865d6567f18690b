package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class DisplayNameChangeListener implements OnCompleteListener<Void> {
   public final ProfileManager state;
   public final String displayName;

   public DisplayNameChangeListener(ProfileManager state, String displayName) {
      this.state = state;
      this.displayName = displayName;
   }

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         state.profileStore.putString("display_name", displayName);
         AppPrefs.savePlist("firebaseID", state.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         state.handleError(task.getException());
      }
   }
}
