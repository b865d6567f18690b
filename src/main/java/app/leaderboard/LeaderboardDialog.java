/*
 * Shows an account dialog in one of two modes, chosen by the accountSettings argument. In sign-in
 * mode the buttons sign in, create an account or send a password-reset e-mail through
 * ProfileManager's auth, and listener objects handle each result on the main thread. In settings
 * mode the dialog fills in the stored profile, lets the user pick an image that is scaled to 128
 * by 128 and kept as PNG bytes, and saves only the fields that changed. A new display name must
 * first pass the banned-word check and then, when the extra feature is on, a server check whose
 * answer arrives as a local broadcast.
 */
package app.leaderboard;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.TaskExecutors;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import app.codec.GeoValue;
import app.codec.JsonObject;
import app.sync.ConfigLoader;
import app.sync.LeaderboardManager;
import app.sync.PasswordResetEmailListener;
import app.sync.ProfileManager;
import app.sync.SignInListener;

/**
 * The account dialog: signing in, creating an account and resetting the password, or (account
 * settings) changing the display name, e-mail address, password and profile image.
 */
public class LeaderboardDialog extends DialogFragment {

    /**
     * Static so that a new check can unregister the receiver of an earlier unanswered one, which
     * keeps at most one name check waiting at a time.
     */
    private static BroadcastReceiver pendingNameCheck;

    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private ImageView imageView;
    /**
     * Stays null until an image is picked, so saveSettings sends an image only after a pick.
     */
    private byte[] pickedImage;
    private ActivityResultLauncher<String> imagePicker;

    public static LeaderboardDialog newInstance(boolean accountSettings) {
        LeaderboardDialog dialog = new LeaderboardDialog();
        Bundle args = new Bundle();
        args.putBoolean("accountSettings", accountSettings);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity result API needs the launcher registered in onCreate, before the fragment
        // is started.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::imagePicked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean accountSettings = requireArguments().getBoolean("accountSettings");
        // Inflated with a null parent because the dialog supplies its own container.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_account, null);
        nameField = view.findViewById(R.id.displayName);
        emailField = view.findViewById(R.id.email);
        passwordField = view.findViewById(R.id.password);
        imageView = view.findViewById(R.id.profileImage);
        View forgotButton = view.findViewById(R.id.forgotPassword);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogTheme);
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        if (accountSettings) {
            // Fills the fields from the cached profile store; saveSettings compares the edits
            // against these same values.
            JsonObject profile = ProfileManager.instance.profileStore;
            nameField.setText(profile.getString("display_name"));
            emailField.setText(profile.getString("email_address"));
            passwordField.setHint("New password (optional)");
            Bitmap image = ConfigLoader.getBitmap("profile_image");
            if (image != null) imageView.setImageBitmap(image);
            imageView.setOnClickListener(v -> imagePicker.launch("image/*"));
            forgotButton.setVisibility(View.GONE);
            builder.setTitle("Account Settings");
            // AlertDialog buttons close the dialog once their handler runs, so it closes even when
            // validation fails, and the alert then appears as a dialog of its own.
            builder.setPositiveButton("Save", (dialog, which) -> saveSettings());
        } else {
            imageView.setVisibility(View.GONE);
            nameField.setHint("Display name (new account)");
            forgotButton.setOnClickListener(v -> resetPassword());
            builder.setTitle("Sign In");
            builder.setPositiveButton("Sign In", (dialog, which) -> signIn());
            builder.setNeutralButton("Create Account", (dialog, which) -> createAccount());
        }
        return builder.create();
    }

    private static String text(EditText field) {
        // Trims spaces; the passwords are read without trimming, so spaces in them count.
        return field.getText().toString().trim();
    }

    private void signIn() {
        String email = text(emailField);
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            TappedApp.showAlertDialog(0, "Sign In", "Please enter your e-mail address and password.");
            return;
        }
        ProfileManager profileManager = ProfileManager.instance;
        // The listener runs on the main thread and is given the e-mail and password along with the
        // sign-in result.
        profileManager.auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(TaskExecutors.MAIN_THREAD, new SignInListener(profileManager, email, password));
    }

    private void resetPassword() {
        String email = text(emailField);
        if (email.isEmpty()) {
            TappedApp.showAlertDialog(0, "Password Reset", "Please enter your e-mail address.");
            return;
        }
        ProfileManager profileManager = ProfileManager.instance;
        profileManager.auth.sendPasswordResetEmail(email)
                .addOnCompleteListener(TaskExecutors.MAIN_THREAD, new PasswordResetEmailListener(profileManager, email));
        // Closes at once, without waiting for the result, which PasswordResetEmailListener
        // handles.
        dismiss();
    }

    private void createAccount() {
        String name = text(nameField);
        String email = text(emailField);
        String password = passwordField.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            TappedApp.showAlertDialog(0, "Create Account", "Please enter your e-mail address and a password.");
            return;
        }
        // Validation comes before the server check, so an empty or banned name is never sent to
        // the server.
        if (!nameAllowed(name)) return;
        // The account is created only once the name is reported free, or at once when the extra
        // feature is off.
        whenNameFree(name, () -> ProfileManager.instance.createAccount(email, password, name));
    }

    private void saveSettings() {
        JsonObject profile = ProfileManager.instance.profileStore;
        JsonObject changes = new JsonObject();
        String name = text(nameField);
        String email = text(emailField);
        String password = passwordField.getText().toString();
        // An empty or unchanged e-mail field adds nothing, so blanking the field keeps the current
        // address.
        if (!email.isEmpty() && !email.equals(profile.getString("email_address"))) changes.putString("email_address", email);
        // A password is sent only when one was typed, which matches the "optional" hint.
        if (!password.isEmpty()) changes.putString("password", password);
        if (pickedImage != null) changes.put("profile_image", new GeoValue(pickedImage));
        // When the name changed, the whole changes object, including any e-mail, password or image
        // edits, is saved only after the name passes both checks; if the name is rejected, nothing
        // is saved.
        if (!name.equals(profile.getString("display_name"))) {
            if (!nameAllowed(name)) return;
            changes.putString("display_name", name);
            whenNameFree(name, () -> ProfileManager.instance.updateProfile(changes));
        } else if (changes.count() > 0) {
            ProfileManager.instance.updateProfile(changes);
        }
    }

    /** A display name is needed and may hold none of the banned words. */
    private static boolean nameAllowed(String name) {
        if (name.isEmpty()) {
            TappedApp.showAlertDialog(0, "Display Name", "Please enter a display name.");
            return false;
        }
        // Locale.ROOT keeps the lowercasing the same whatever the device language; each banned
        // word is tested as a substring, so it also blocks longer names that contain it.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : ProfileManager.bannedWords) {
            if (lower.contains(word)) {
                TappedApp.showAlertDialog(0, "Display Name", "That display name is not allowed.");
                return false;
            }
        }
        return true;
    }

    /**
     * With leaderboards, the name is first checked with the leaderboard server (its answer comes
     * as nameCheckAction with display_name_exists as the index); the action runs when it is free.
     */
    private static void whenNameFree(String name, Runnable action) {
        // When the extra feature is off, the action runs at once without any check.
        if (!TappedApp.hasExtraFeature) {
            action.run();
            return;
        }
        // Drops an earlier unanswered check so its action can no longer run; only the latest
        // request's action is kept.
        if (pendingNameCheck != null) TappedApp.localBroadcastManager.unregisterReceiver(pendingNameCheck);
        pendingNameCheck = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters itself on the first answer, so each check runs its
                // action at most once.
                TappedApp.localBroadcastManager.unregisterReceiver(this);
                pendingNameCheck = null;
                // A positive noteIndex means the name already exists; a missing extra defaults to
                // 0 and counts as free.
                if (intent.getIntExtra("noteIndex", 0) > 0) {
                    TappedApp.showAlertDialog(0, "Display Name", "That display name is already taken.");
                } else {
                    action.run();
                }
            }
        };
        // Registered before the request is sent so that a quick answer is not missed.
        TappedApp.localBroadcastManager.registerReceiver(pendingNameCheck, new IntentFilter(LeaderboardManager.nameCheckAction));
        LeaderboardManager.instance.checkDisplayName(name);
    }

    private void imagePicked(Uri uri) {
        // GetContent delivers null when the picker is cancelled.
        if (uri == null) return;
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode as an image; nothing changes
            // then.
            if (image == null) return;
            // Always scaled to 128 by 128 whatever the aspect ratio, so a non-square image is
            // stretched.
            image = Bitmap.createScaledBitmap(image, 128, 128, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 is ignored.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
            pickedImage = out.toByteArray();
            imageView.setImageBitmap(image);
        } catch (Exception e) {
            // Any failure to open or decode the image shows its message instead of ending the pick
            // with an exception.
            TappedApp.showAlertDialog(0, "Profile Image", e.getMessage());
        }
    }
}
