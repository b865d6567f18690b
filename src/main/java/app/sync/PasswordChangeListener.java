package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class PasswordChangeListener implements OnCompleteListener<Void> {
   public final ProfileManager state;
   public final String password;

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         AppPrefs.savePlist("firebaseID", state.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         state.handleError(task.getException());
      }
   }

   public PasswordChangeListener(ProfileManager state, String password) {
      this.state = state;
      this.password = password;
   }
}
