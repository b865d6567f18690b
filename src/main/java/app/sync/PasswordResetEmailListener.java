package app.sync;

import com.welriria.app.TappedApp;

public class PasswordResetEmailListener implements d.d.b.b.l.d_2<Void> {
   public final ProfileManager state;
   public final String email;

   @Override
   public void a(d.d.b.b.l.i_2<Void> task) {
      if (task.m()) {
         TappedApp.showAlertDialog(0, "Password Reset",
            String.format("An email message has been sent to %s", email));
      } else {
         state.handleError(task.h());
      }
   }

   public PasswordResetEmailListener(ProfileManager state, String email) {
      this.state = state;
      this.email = email;
   }
}
