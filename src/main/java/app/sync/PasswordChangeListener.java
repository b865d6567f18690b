package app.sync;

import com.welriria.app.TappedApp;

public class PasswordChangeListener implements d.d.b.b.l.d_2<Void> {
   public final ProfileManager state;
   public final String password;

   @Override
   public void a(d.d.b.b.l.i_2<Void> task) {
      if (task.m()) {
         state.profileStore.x("password", password);
         AppPrefs.savePlist("firebaseID", state.profileStore);
         TappedApp.broadcastAction(ProfileManager.profileUpdatedAction);
      } else {
         state.handleError(task.h());
      }
   }

   public PasswordChangeListener(ProfileManager state, String password) {
      this.state = state;
      this.password = password;
   }
}
