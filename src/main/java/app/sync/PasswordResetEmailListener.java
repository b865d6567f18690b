/*
 * Completion handler for a no-result task. On success it shows a "Password Reset" alert naming the
 * email address the message went to. On failure it passes the exception to the owner's
 * handleError.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class PasswordResetEmailListener implements OnCompleteListener<Void> {
   public final ProfileManager owner;
   public final String email;

   @Override
   public void onComplete(Task<Void> task) {
      if (task.isSuccessful()) {
         TappedApp.showAlertDialog(0, "Password Reset",
            String.format("An email message has been sent to %s", email));
      } else {
         owner.handleError(task.getException());
      }
   }

   public PasswordResetEmailListener(ProfileManager owner, String email) {
      this.owner = owner;
      this.email = email;
   }
}
