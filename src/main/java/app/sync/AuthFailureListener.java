package app.sync;

public class AuthFailureListener implements d.d.b.b.l.d_2<Void> {
   public final ProfileManager state;

   @Override
   public void a(d.d.b.b.l.i_2<Void> task) {
      if (!task.m()) {
         state.handleError(task.h());
      }
   }

   public AuthFailureListener(ProfileManager state) {
      this.state = state;
   }
}
