package app.sync;

import com.welriria.app.TappedApp;

public class SignInListener implements d.d.b.b.l.d_2 {

    public final ProfileManager owner;
    public final String email;
    public final String password;

    public SignInListener(ProfileManager profileManager, String email, String password) {
        this.owner = profileManager;
        this.email = email;
        this.password = password;
    }

    @Override
    public void a(d.d.b.b.l.i_2 task) {
        if (task.m()) {
            this.owner.profileStore.put("email_address", this.email);
            this.owner.profileStore.put("password", this.password);
            this.owner.profileStore.put("display_name", this.owner.auth.f.s());
            this.owner.profileStore.put("profile_id", this.owner.auth.f.w());
            AppPrefs.savePlist("firebaseID", this.owner.profileStore);
            TappedApp.broadcastAction(ProfileManager.profileSignedInAction);
            return;
        }
        this.owner.handleError(task.h());
    }
}
