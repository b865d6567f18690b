/*
 * Singleton that wraps Firebase email and password accounts and keeps a small profile record:
 * email, display name and profile id. The record is persisted through AppPrefs under one key.
 * Account actions start Firebase tasks whose listeners run on the main thread. On success these
 * listeners update the record, save it and broadcast an app-wide action string so screens can
 * refresh. Failures go through handleError. The account dialog routes menu choices to account
 * settings, sign-out or deletion, and every auth state change is rebroadcast after a delay.
 */
package app.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.GeoValue;
import app.codec.JsonObject;
import app.config.ApiHelper;
import app.dialog.BaseActivity;
import app.leaderboard.LeaderboardDialog;
import app.util.DataUtil;
import app.util.FontHelper;

import java.util.Objects;

public class ProfileManager implements FirebaseAuth.AuthStateListener {

    /**
     * Each action is the package name plus a fixed suffix, and receivers must match the full
     * string.
     */
    public static final String authChangedAction = TappedApp.packageName + ".fireAuthChanged";

    public static final String profileCreatedAction = TappedApp.packageName + ".profileCreated";

    public static final String profileSignedInAction = TappedApp.packageName + ".profileSignedIn";

    public static final String profileUpdatedAction = TappedApp.packageName + ".profileUpdated";

    public static final String profileSignedOutAction = TappedApp.packageName + ".profileSignedOut";

    public static final String profileDeletedAction = TappedApp.packageName + ".profileDeleted";

    /**
     * Preferences key for profileStore. SignInListener writes the same literal, so both must
     * change together.
     */
    private static final String profileStoreKey = "firebaseID";

    /**
     * Order matters. The dialog handler maps index 0 to settings, 1 to sign-out and 2 to deletion,
     * and takes confirmation titles from this array.
     */
    public static final String[] accountOptions = {"Account Settings", "Sign Out", "Delete Account"};

    /**
     * Same first two items as accountOptions without deletion, so indexes 0 and 1 mean the same in
     * both lists.
     */
    public static final String[] signedInOptions = {"Account Settings", "Sign Out"};

    /**
     * Created when the class loads. The dialog callbacks in showAccountDialog reach auth and the
     * store through this instance.
     */
    public static final ProfileManager instance = new ProfileManager();

    public final FirebaseAuth auth;

    /**
     * In-memory copy of the persisted profile. Every change here is followed by AppPrefs.savePlist
     * under profileStoreKey so it survives a restart.
     */
    public JsonObject profileStore;

    public static String signInMessage;

    public static String createAccountMessage;

    static {
        String initialAction = TappedApp.packageName;
        // The flag is read once at class load. When set, both prompts also mention tracking
        // statistics.
        if (TappedApp.hasExtraFeature) {
            signInMessage = "You must be signed into your account to share your location or post your tracking statistics.";
            createAccountMessage = "You must create an account to share your location or post your tracking statistics.";
        } else {
            signInMessage = "You must be signed into your account to share your location.";
            createAccountMessage = "You must create an account to share your location.";
        }
    }

    /**
     * Runs during class initialisation through instance. If no store is saved yet, an empty one is
     * written at once so later reads find it. Any exception, including one from reading
     * preferences, goes to handleError, which shows nothing while no activity is current.
     */
    public ProfileManager() {
        this.auth = FirebaseAuth.getInstance();
        try {
            // register for auth changes
            this.auth.addAuthStateListener(this);
            this.profileStore = (JsonObject) AppPrefs.readPlist(profileStoreKey);
            if (this.profileStore == null) {
                this.profileStore = new JsonObject();
                AppPrefs.savePlist(profileStoreKey, this.profileStore);
            }
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // The broadcast is posted one second later rather than sent at once. Firebase also calls
        // this listener right after registration, so a broadcast follows construction as well.
        TappedApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TappedApp.broadcastAction(authChangedAction);
            }
        }, 1000);
    }

    /**
     * Does nothing without a current activity. Only the exact class
     * FirebaseAuthRecentLoginRequiredException opens the re-authentication dialog, since equals is
     * used rather than instanceof. Its Authenticate button passes the email and password fields to
     * EmailSignUpClickListener. Every other error shows a titled alert with the exception message.
     */
    public final void handleError(Exception e) {
        if (TappedApp.currentActivity != null) {
            if (e.getClass().equals(FirebaseAuthRecentLoginRequiredException.class)) {
                View dialogView = TappedApp.currentActivity.getLayoutInflater().inflate(R.layout.dialog_reauthenticate, null);
                TextView emailField = dialogView.findViewById(R.id.email);
                TextView passwordField = dialogView.findViewById(R.id.password);
                AlertDialog.Builder builder = new AlertDialog.Builder(TappedApp.currentActivity);
                AlertDialog.Builder p = builder;
                p.setView(dialogView);
                p.setTitle("Authentication Needed");
                p.setMessage("Please authenticate yourself then try the action again.");
                p.setPositiveButton("Authenticate", new EmailSignUpClickListener(this, emailField, passwordField));
                p.setNegativeButton("Cancel", new NoOpClickListener(this));
                builder.create().show();
            }
            else TappedApp.showAlertDialog(0, "Profile Error", e.getMessage());
        }
    }

    /**
     * Builds the Manage Account list, with Delete Account offered only when isLeader is true.
     * Settings opens a dialog fragment on the activity's back stack, while sign-out and deletion
     * each ask for confirmation first.
     */
    public void showAccountDialog(BaseActivity activity, boolean isLeader) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        AlertDialog.Builder p = builder;
        p.setTitle("Manage Account");
        p.setCancelable(true);
        p.setIcon(R.drawable.ic_note);

        builder.setItems(isLeader ? accountOptions : signedInOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder alertDialogBuilder;
                // Index 0 opens LeaderboardDialog.newInstance(true), whereas ShowDialogListener
                // passes false.
                if (which == 0) {
                    DialogFragment dialogFrag = LeaderboardDialog.newInstance(true);
                    FragmentTransaction fragTransaction = activity.fragmentManager.beginTransaction();
                    fragTransaction.addToBackStack(null);
                    dialogFrag.show(fragTransaction, "dialog");

                } else {
                    alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogTheme);

                    if (which == 1) {
                        AlertDialog.Builder p = alertDialogBuilder;
                        // The title comes from accountOptions even when signedInOptions was shown,
                        // which works because both arrays agree on index 1.
                        p.setTitle(accountOptions[1]);
                        p.setMessage(activity.getString(TappedApp.hasExtraFeature ? R.string.profileSignOutLeader : R.string.profileSignOut));
                        p.setIcon(R.drawable.ic_dialog_alert);
                        p.setPositiveButton("Sign Out", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored profile_id is removed and the sign-out broadcast sent
                                // only if no user remains after signOut. The email and display
                                // name stay in the store.
                                instance.auth.signOut();
                                if (instance.auth.getCurrentUser() == null) {
                                    instance.profileStore.remove("profile_id");
                                    AppPrefs.savePlist(profileStoreKey, instance.profileStore);
                                    TappedApp.broadcastAction(profileSignedOutAction);
                                }
                            }
                        });
                        p.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    } else if (which == 2) {
                        AlertDialog.Builder p = alertDialogBuilder;
                        p.setTitle(accountOptions[2]);
                        p.setMessage(activity.getString(TappedApp.hasExtraFeature ? R.string.profileDeleteLeader : R.string.profileDelete));
                        p.setIcon(R.drawable.ic_dialog_alert);
                        p.setPositiveButton("Delete Account", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing happens if nobody is signed in. The uid is read before
                                // delete() is started so ProfileDeleteListener still has it once
                                // the user is gone.
                                if (instance.auth.getCurrentUser() != null) {
                                    String uid = instance.getUid();
                                    FirebaseUser user = instance.auth.getCurrentUser();
                                    Task<Void> task = user.delete();
                                    ProfileDeleteListener listener = new ProfileDeleteListener(instance, uid);
                                    task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
                                }
                            }
                        });
                        p.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    // The sign-out and deletion choices share this show-and-style step.
                    Dialog confirmDialog = alertDialogBuilder.create();
                    confirmDialog.show();
                    FontHelper.styleWindow(0, confirmDialog.getWindow());
                }
            }
        });

        Dialog dialog = builder.create();

        dialog.show();
        FontHelper.styleWindow(0, dialog.getWindow());
    }

    /**
     * Email and password go through ApiHelper.checkNotNull before Firebase is called. displayName
     * is applied only after creation succeeds, by ProfileCreator, and nothing is stored locally
     * until both steps finish.
     */
    public void createAccount(String email, String password, String displayName) {
        FirebaseAuth firebaseAuth = this.auth;
        ApiHelper.checkNotNull(email);
        ApiHelper.checkNotNull(password);

        Task task = firebaseAuth.createUserWithEmailAndPassword(email, password);
        ProfileCreator listener =  new ProfileCreator(this, displayName, email, password);
        task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
    }

    /**
     * Each known key is handled on its own, so a map with several keys starts several Firebase
     * tasks that may finish in any order. Email, name and password results go to their own
     * listeners. The profile image is saved locally at once and broadcasts profileUpdatedAction
     * right away. Unknown keys are ignored, and an empty map does nothing.
     */
    public void updateProfile(JsonObject properties) {
        if (properties.containsKey("email_address")) {
            String email = properties.getString("email_address");

            FirebaseUser user = this.auth.getCurrentUser();
            // Email and password changes need a signed-in user. requireNonNull throws
            // NullPointerException when there is none.
            Objects.requireNonNull(user);
            ApiHelper.checkNotNull(email);
                Task<Void> task = user.updateEmail(email);
                EmailChangeListener listener =  new EmailChangeListener(this, email);
                task.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }
        if (properties.containsKey("display_name")) {
            String displayName = properties.getString("display_name");
            FirebaseUser user = this.auth.getCurrentUser();
            UserProfileChangeRequest changeRequest = new UserProfileChangeRequest.Builder().setDisplayName(displayName).build();
            Task<Void> updateTask = user.updateProfile(changeRequest);
            DisplayNameChangeListener listener =  new DisplayNameChangeListener(this, displayName);
            updateTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }
        if (properties.containsKey("password")) {
            String pw = properties.getString("password");
            FirebaseUser user = this.auth.getCurrentUser();
            Objects.requireNonNull(user);
            ApiHelper.checkNotNull(pw);
            Task<Void> updateTask = user.updatePassword(pw);
            PasswordChangeListener listener =  new PasswordChangeListener(this, pw);
            updateTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, listener);
        }
        if (properties.containsKey("profile_image")) {
            GeoValue image = (GeoValue) properties.get("profile_image");
            // A GeoValue with null bytes saves a null bitmap. decodeByteArray also returns null
            // for bytes it cannot decode.
            Bitmap bm = null;
            byte[] data = image.bytes;
            if (data != null) bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            ConfigLoader.saveBitmap("profile_image", bm);

            TappedApp.broadcastAction(profileUpdatedAction);
        }
    }

    /**
     * Returns null when nobody is signed in, and otherwise the Firebase uid that is stored as
     * profile_id.
     */
    public String getUid() {
        String uid = null;
        FirebaseUser user = this.auth.getCurrentUser();
        if (user != null) uid = user.getUid();
        return uid;
    }

        /**
         * Two-step completion chain for createAccount. Once the account exists it sets the display
         * name. Only when that also succeeds does DisplayNameListener record email, name and uid,
         * save the store and broadcast profileCreatedAction. A failure at either step goes to
         * handleError and leaves the store untouched.
         */
        public class ProfileCreator implements OnCompleteListener {

        public final String displayName;
        public final ProfileManager owner;
        public final String email;
        public final String password;

        public ProfileCreator(ProfileManager profileManager, String displayName, String email, String password) {
            this.owner = profileManager;
            this.displayName = displayName;
            this.email = email;
            this.password = password;
        }

        @Override
        public void onComplete(Task task) {
            if (task.isSuccessful()) {
                UserProfileChangeRequest changeRequest = new UserProfileChangeRequest.Builder().setDisplayName(this.displayName).build();
                // A successful creation also signs the new user in, so getCurrentUser returns the
                // new account here.
                Task<Void> updateTask = this.owner.auth.getCurrentUser().updateProfile(changeRequest);
                updateTask.addOnCompleteListener(TaskExecutors.MAIN_THREAD, new DisplayNameListener(this));
                return;
            }
            this.owner.handleError(task.getException());
        }

            /**
             * Reads the creator's fields through ProfileCreator.this. The creator field holds that
             * same object, because it is built with this inside ProfileCreator.
             */
            public class DisplayNameListener implements OnCompleteListener<Void> {

            public final ProfileCreator creator;

            public DisplayNameListener(ProfileCreator createProfileListener) {
                this.creator = createProfileListener;
            }

            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    ProfileCreator.this.owner.profileStore.put("email_address", ProfileCreator.this.email);
                    ProfileCreator.this.owner.profileStore.put("display_name", ProfileCreator.this.displayName);
                    ProfileCreator.this.owner.profileStore.put("profile_id", ProfileCreator.this.owner.auth.getCurrentUser().getUid());
                    // Saved before the broadcast, so receivers that reload preferences see the new
                    // profile.
                    AppPrefs.savePlist(profileStoreKey, ProfileCreator.this.owner.profileStore);
                    TappedApp.broadcastAction(profileCreatedAction);
                    return;
                }
                ProfileCreator.this.owner.handleError(task.getException());
            }
        }
    }

    /**
     * Word list split into an array. split takes a regular expression, so the pipe is escaped to
     * split on the literal character.
     */
    public static final String[] bannedWords = "shit|piss|fuck|cunt|cocksucker|tits|asshole|nigga|nigger|whore|bitch|jesus christ|anonymous".split("\\|");

}
