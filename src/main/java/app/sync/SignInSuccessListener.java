package app.sync;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInSuccessListener implements d.d.b.b.l.f_2 {
   public final CloudDataSource sync;

   public SignInSuccessListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public final void a(Object googleSignInAccount) {
      CloudDataSource sync = this.sync;
      sync.signInAccount = (GoogleSignInAccount) googleSignInAccount;
      sync.onSignedIn();
   }
}
