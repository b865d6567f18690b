/*
 * Completion handler for a no-result Play services Task that ignores success and passes any
 * failure's exception to the owning ProfileManager's handleError.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AuthFailureListener implements OnCompleteListener<Void> {
   public final ProfileManager owner;

   @Override
   public void onComplete(Task<Void> task) {
      if (!task.isSuccessful()) {
         owner.handleError(task.getException());
      }
   }

   public AuthFailureListener(ProfileManager owner) {
      this.owner = owner;
   }
}
