package app.sync;

import com.welriria.app.TappedApp;

public class SignOutCompleteListener implements d.d.b.b.l.d_2<Void> {
   public final CloudDataSource sync;

   public SignOutCompleteListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public void a(d.d.b.b.l.i_2<Void> task) {
      sync.signInAccount = null;
      sync.signedIn = false;
      TappedApp.currentActivity.initDataSource(0);
   }
}
