/*
 * Dialog button handler that re-authenticates the signed-in Firebase user with the email and
 * password typed into the dialog. It requires both fields to be non-empty, builds an email
 * credential and calls reauthenticate on the current user of the shared ProfileManager. An
 * AuthFailureListener on the main thread reports any failure through handleError.
 */
package app.sync;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;

public class EmailSignUpClickListener implements DialogInterface.OnClickListener {
   public final TextView emailField;
   public final TextView passwordField;

   @Override
   public void onClick(DialogInterface dialog, int which) {
      ProfileManager session = ProfileManager.instance;
      String email = emailField.getText().toString();
      String password = passwordField.getText().toString();
      Task<Void> task;
      // Either empty field throws here, before any network call is made.
      Preconditions.checkNotEmpty(email);
      Preconditions.checkNotEmpty(password);
      final AuthCredential creds = EmailAuthProvider.getCredential(email, password);
      // getCurrentUser returns null when nobody is signed in, so this handler needs an existing
      // session.
      FirebaseUser currentUser = session.auth.getCurrentUser();
      task = currentUser.reauthenticate(creds);
      task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new AuthFailureListener(session));
   }

   /**
    * onClick reads ProfileManager.instance rather than the manager passed to this constructor.
    */
   public EmailSignUpClickListener(ProfileManager profileManager, TextView emailField, TextView passwordField) {
      this.emailField = emailField;
      this.passwordField = passwordField;
   }
}
