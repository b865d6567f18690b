package app.sync;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import com.google.firebase.auth.FirebaseAuth;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.GeoValue;
import app.codec.JsonObject;
import app.config.ApiHelper;
import app.dialog.BaseActivity;
import app.leaderboard.LeaderboardDialog;
import app.util.DataUtil;

import d.d.b.b.g.h.ai;
import d.d.b.b.g.h.ei;
import d.d.b.b.g.h.jg;
import d.d.b.b.g.h.jj;
import d.d.b.b.g.h.ng;
import d.d.b.b.g.h.pg;
import d.d.b.b.g.h.yh;

import java.util.Objects;

public class ProfileManager implements FirebaseAuth.a_2 {

    public static final String authChangedAction = TappedApp.packageName + ".fireAuthChanged";

    public static final String profileCreatedAction = TappedApp.packageName + ".profileCreated";

    public static final String profileSignedInAction = TappedApp.packageName + ".profileSignedIn";

    public static final String profileUpdatedAction = TappedApp.packageName + ".profileUpdated";

    public static final String profileSignedOutAction = TappedApp.packageName + ".profileSignedOut";

    public static final String profileDeletedAction = TappedApp.packageName + ".profileDeleted";

    private static final String profileStoreKey = "firebaseID";

    public static final String[] accountOptions = {"Account Settings", "Sign Out", "Delete Account"};

    public static final String[] signedInOptions = {"Account Settings", "Sign Out"};

    public static final ProfileManager instance = new ProfileManager();

    public final FirebaseAuth auth;

    public JsonObject profileStore;

    public static String signInMessage;

    public static String createAccountMessage;

    static {
        String initialAction = TappedApp.packageName;
        if (TappedApp.hasExtraFeature) {
            signInMessage = "You must be signed into your account to share your location or post your tracking statistics.";
            createAccountMessage = "You must create an account to share your location or post your tracking statistics.";
        } else {
            signInMessage = "You must be signed into your account to share your location.";
            createAccountMessage = "You must create an account to share your location.";
        }
    }

    public ProfileManager() {
        this.auth = FirebaseAuth.getInstance();
        try {
            // register for auth changes
            this.auth.d_4.add(this);
            d.d.f.o.e0.w listenerExecutor = this.auth.m;
            listenerExecutor.b.post(new d.d.f.o.s0(this.auth, this));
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
    public void a(FirebaseAuth firebaseAuth) {
        TappedApp.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TappedApp.broadcastAction(authChangedAction);
            }
        }, 1000);
    }

    public final void handleError(Exception e) {
        if (TappedApp.currentActivity != null) {
            if (e.getClass().equals(d.d.f.o.l.class)) {
                View dialogView = TappedApp.currentActivity.getLayoutInflater().inflate(R.layout.dialog_reauthenticate, null);
                TextView tv = (TextView) dialogView.findViewById(R.id.email);
                TextView tv1 = (TextView) dialogView.findViewById(R.id.password);
                c.b.c.f_2.a_2 builder = new c.b.c.f_2.a_2(TappedApp.currentActivity);
                AlertController.b_2 p = builder.a;
                p.s = dialogView;
                p.e = "Authentication Needed";
                p.g = "Please authenticate yourself then try the action again.";
                p.h = "Authenticate";
                p.i = new EmailSignUpClickListener(this, tv, tv1);
                p.j = "Cancel";
                p.k = new NoOpClickListener(this);
                builder.a().show();
            }
            else TappedApp.showAlertDialog(0, "Profile Error", e.getMessage());
        }
    }

    public void showAccountDialog(BaseActivity activity, boolean isLeader) {

        c.b.c.f_2.a_2 builder = new c.b.c.f_2.a_2(activity, R.style.DialogTheme);
        AlertController.b_2 p = builder.a;
        p.e = "Manage Account";
        p.n = true;
        p.c = R.drawable.ic_note;

        builder.b(isLeader ? accountOptions : signedInOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                c.b.c.f_2.a_2 alertDialogBuilder;
                if (which == 0) {
                    c.l.b.l dialogFrag = LeaderboardDialog.newInstance(true);
                    c.l.b.j0 fragTransaction = new c.l.b.a_2(activity.fragmentManager);
                    fragTransaction.d(null);
                    dialogFrag.show(fragTransaction, "dialog");

                } else {
                    alertDialogBuilder = new c.b.c.f_2.a_2(activity, R.style.DialogTheme);

                    if (which == 1) {
                        AlertController.b_2 p = alertDialogBuilder.a;
                        p.e = accountOptions[1];
                        p.g = activity.getString(TappedApp.hasExtraFeature ? R.string.profileSignOutLeader : R.string.profileSignOut);
                        p.c = R.drawable.ic_dialog_alert;
                        p.h = "Sign Out";
                        p.i = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                instance.auth.a();
                                if (instance.auth.f == null) {
                                    instance.profileStore.remove("profile_id");
                                    AppPrefs.savePlist(profileStoreKey, instance.profileStore);
                                    TappedApp.broadcastAction(profileSignedOutAction);
                                }
                            }
                        };
                        p.j = "Cancel";
                        p.k = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };
                    } else if (which == 2) {
                        AlertController.b_2 p = alertDialogBuilder.a;
                        p.e = accountOptions[2];
                        p.g = activity.getString(TappedApp.hasExtraFeature ? R.string.profileDeleteLeader : R.string.profileDelete);
                        p.c = R.drawable.ic_dialog_alert;
                        p.h = "Delete Account";
                        p.i = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (instance.auth.f != null) {
                                    String uid = instance.getUid();
                                    d.d.f.o.p user = instance.auth.f;
                                    FirebaseAuth userAuth = FirebaseAuth.getInstance(user.z());
                                    Objects.requireNonNull(userAuth);
                                    jg authApi = userAuth.e;
                                    d.d.f.o.r0 resultCallback = new d.d.f.o.r0(userAuth, user);
                                    Objects.requireNonNull(authApi);
                                    jj deleteRequest = new pg();
                                    deleteRequest.e(user);
                                    deleteRequest.b(resultCallback);
                                    deleteRequest.c(resultCallback);
                                    d.d.b.b.l.i_2 task = authApi.a(deleteRequest);
                                    ProfileDeleteListener listener = new ProfileDeleteListener(instance, uid);
                                    d.d.b.b.l.d0 task1 = (d.d.b.b.l.d0) task;
                                    Objects.requireNonNull(task1);
                                    task1.b(d.d.b.b.l.k_2.a, listener);
                                }
                            }
                        };
                        p.j = "Cancel";
                        p.k = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };
                    }

                    Dialog confirmDialog = alertDialogBuilder.a();
                    confirmDialog.show();
                    DataUtil.setWindowFlags(0, confirmDialog.getWindow());
                }
            }
        });

        Dialog dialog = builder.a();

        dialog.show();
        DataUtil.setWindowFlags(0, dialog.getWindow());
    }

    public void createAccount(String email, String password, String displayName) {
        FirebaseAuth firebaseAuth = this.auth;
        ApiHelper.checkNotNull(email);
        ApiHelper.checkNotNull(password);

        jg authApi = firebaseAuth.e;
        d.d.f.h_2 app = firebaseAuth.a;
        String tenantId = firebaseAuth.i;
        d.d.f.o.w0 resultCallback = new d.d.f.o.w0(firebaseAuth);
        Objects.requireNonNull(authApi);
        jj createRequest = new ng(email, password, tenantId);
        createRequest.d(app);
        createRequest.b(resultCallback);
        d.d.b.b.l.i_2 task = authApi.a(createRequest);
        ProfileCreator listener =  new ProfileCreator(this, displayName, email, password);
        d.d.b.b.l.d0 task1 = (d.d.b.b.l.d0) task;
        Objects.requireNonNull(task1);
        task1.b(d.d.b.b.l.k_2.a, listener);
    }

    public void updateProfile(JsonObject properties) {
        if (properties.containsKey("email_address")) {
            String email = properties.getString("email_address");

            d.d.f.o.p user = this.auth.f;
            Objects.requireNonNull(user);
            ApiHelper.checkNotNull(email);
            FirebaseAuth instance1 = FirebaseAuth.getInstance(user.z());
            Objects.requireNonNull(instance1);
            ApiHelper.checkNotNull(email);
                ei authImpl = instance1.e;
                d.d.f.h_2 app = instance1.a;
                d.d.f.o.x0 resultCallback = DataUtil.newCallback(instance1, authImpl);
                yh reauthenticationEmailRequest = new yh(email);
                reauthenticationEmailRequest.d(app);
                reauthenticationEmailRequest.e(user);
                reauthenticationEmailRequest.b(resultCallback);
                reauthenticationEmailRequest.c(resultCallback);
                d.d.b.b.l.i_2 task = authImpl.a(reauthenticationEmailRequest);
                EmailChangeListener listener =  new EmailChangeListener(this, email);
                d.d.b.b.l.d0 task1 = (d.d.b.b.l.d0) task;
                Objects.requireNonNull(task1);
                task1.b(d.d.b.b.l.k_2.a, listener);
        }
        if (properties.containsKey("display_name")) {
            String displayName = properties.getString("display_name");
            d.d.f.o.p user = this.auth.f;
            boolean remove = displayName == null;
            d.d.f.o.c0 changeRequest = new d.d.f.o.c0(displayName, null, remove, false);
            d.d.b.b.l.i_2<Void> updateTask = user.y(changeRequest);
            DisplayNameChangeListener listener =  new DisplayNameChangeListener(this, displayName);
            d.d.b.b.l.d0<Void> task1 = (d.d.b.b.l.d0) updateTask;
            Objects.requireNonNull(task1);
            task1.b(d.d.b.b.l.k_2.a, listener);
        }
        if (properties.containsKey("password")) {
            String pw = properties.getString("password");
            d.d.f.o.p user = this.auth.f;
            Objects.requireNonNull(user);
            ApiHelper.checkNotNull(pw);
            FirebaseAuth instance1 = FirebaseAuth.getInstance(user.z());
            Objects.requireNonNull(instance1);
            ApiHelper.checkNotNull(pw);
            ei authImpl = instance1.e;
            d.d.f.h_2 app = instance1.a;
            d.d.f.o.x0 resultCallback = DataUtil.newCallback(instance1, authImpl);
            ai passwordRequest = new ai(pw);
            passwordRequest.d(app);
            passwordRequest.e(user);
            passwordRequest.b(resultCallback);
            passwordRequest.c(resultCallback);
            d.d.b.b.l.i_2 updateTask = authImpl.a(passwordRequest);
            PasswordChangeListener listener =  new PasswordChangeListener(this, pw);
            d.d.b.b.l.d0 task1 = (d.d.b.b.l.d0) updateTask;
            Objects.requireNonNull(task1);
            task1.b(d.d.b.b.l.k_2.a, listener);
        }
        if (properties.containsKey("profile_image")) {
            GeoValue data1 = (GeoValue) properties.get("profile_image");
            Bitmap bm = null;
            byte[] data = data1.bytes;
            if (data != null) bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            ViewUtils.setBitmap("profile_image", bm);

            TappedApp.broadcastAction(profileUpdatedAction);
        }
    }

    public String getUid() {
        String uid = null;
        d.d.f.o.p user = this.auth.f;
        if (user != null) uid = user.w();
        return uid;
    }

        public class ProfileCreator implements d.d.b.b.l.d_2 {

        public final String displayName;
        public final ProfileManager owner;
        public final String email;
        public final String password;

        public ProfileCreator(ProfileManager profileManager, String str, String str2, String str3) {
            this.owner = profileManager;
            this.displayName = str;
            this.email = str2;
            this.password = str3;
        }

        @Override
        public void a(d.d.b.b.l.i_2 task) {
            if (task.m()) {
                boolean remove = this.displayName == null;
                d.d.f.o.c0 changeRequest = new d.d.f.o.c0(this.displayName, null, remove, false);
                d.d.b.b.l.i_2<Void> updateTask = this.owner.auth.f.y(changeRequest);
                d.d.b.b.l.d0<Void> task1 = (d.d.b.b.l.d0) updateTask;
                Objects.requireNonNull(task1);
                task1.b(d.d.b.b.l.k_2.a, new DisplayNameListener(this));
                return;
            }
            this.owner.handleError(task.h());
        }

            public class DisplayNameListener implements d.d.b.b.l.d_2<Void> {

            public final ProfileCreator creator;

            public DisplayNameListener(ProfileCreator createProfileListener) {
                this.creator = createProfileListener;
            }

            @Override
            public void a(d.d.b.b.l.i_2<Void> task) {
                if (task.m()) {
                    ProfileCreator.this.owner.profileStore.put("email_address", ProfileCreator.this.email);
                    ProfileCreator.this.owner.profileStore.put("password", ProfileCreator.this.password);
                    ProfileCreator.this.owner.profileStore.put("display_name", ProfileCreator.this.displayName);
                    ProfileCreator.this.owner.profileStore.put("profile_id", ProfileCreator.this.owner.auth.f.w());
                    AppPrefs.savePlist(profileStoreKey, ProfileCreator.this.owner.profileStore);
                    TappedApp.broadcastAction(profileCreatedAction);
                    return;
                }
                ProfileCreator.this.owner.handleError(task.h());
            }
        }
    }

    public static final String[] bannedWords = "shit|piss|fuck|cunt|cocksucker|tits|asshole|nigga|nigger|whore|bitch|jesus christ|anonymous".split("\\|");

}
