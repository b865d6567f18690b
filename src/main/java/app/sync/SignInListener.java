/*
 * Completion listener for an email sign-in task. On success it records the email, the user's
 * Firebase display name and uid in the shared profile store. It then saves the store and
 * broadcasts profileSignedInAction. On failure it hands the exception to handleError.
 */
package app.sync;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welriria.app.TappedApp;

public class SignInListener implements OnCompleteListener {

    public final ProfileManager owner;
    public final String email;
    public final String password;

    public SignInListener(ProfileManager profileManager, String email, String password) {
        this.owner = profileManager;
        this.email = email;
        this.password = password;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            this.owner.profileStore.put("email_address", this.email);
            this.owner.profileStore.put("display_name", this.owner.auth.getCurrentUser().getDisplayName());
            this.owner.profileStore.put("profile_id", this.owner.auth.getCurrentUser().getUid());
            // This literal must match ProfileManager's private store key.
            AppPrefs.savePlist("firebaseID", this.owner.profileStore);
            TappedApp.broadcastAction(ProfileManager.profileSignedInAction);
            return;
        }
        this.owner.handleError(task.getException());
    }
}
