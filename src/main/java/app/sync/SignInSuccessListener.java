/*
 * Success handler for Google sign-in. It stores the returned GoogleSignInAccount on the
 * CloudDataSource before calling onSignedIn, so that method can already read signInAccount.
 */
package app.sync;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SignInSuccessListener implements OnSuccessListener {
   public final CloudDataSource sync;

   public SignInSuccessListener(CloudDataSource sync) {
      this.sync = sync;
   }

   @Override
   public final void onSuccess(Object googleSignInAccount) {
      CloudDataSource sync = this.sync;
      sync.signInAccount = (GoogleSignInAccount) googleSignInAccount;
      sync.onSignedIn();
   }
}
