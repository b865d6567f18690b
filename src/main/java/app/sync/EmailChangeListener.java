package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class EmailChangeListener implements OnCompleteListener<Void> {
   public final ProfileManager state;
   public final String email;

   public EmailChangeListener(ProfileManager state, String email) {
      this.state = state;
      this.email = email;
   }

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         state.profileStore.putString("email_address", email);
         AppPrefs.savePlist("firebaseID", state.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         state.handleError(task.getException());
      }
   }
}
