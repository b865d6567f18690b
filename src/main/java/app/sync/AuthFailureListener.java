package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AuthFailureListener implements OnCompleteListener<Void> {
   public final ProfileManager state;

   @Override
   public void onComplete(Task<Void> task) {
      if (!task.isSuccessful()) {
         state.handleError(task.getException());
      }
   }

   public AuthFailureListener(ProfileManager state) {
      this.state = state;
   }
}
