package app.sync;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.welriria.POWDERHORN.R;
import com.welriria.app.TappedApp;

import app.codec.ConfigValue;
import app.dialog.BaseActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The track log store that mirrors the TrackLog_*.plist files of filesDir in the Drive app-data
 * folder of the user's Google account. Logs are still kept and read locally; once the account is
 * signed in and Drive accepts it, saves (onData) and deletes (onMessage) go to Drive as well, logs
 * from Drive that the device lacks are copied in, and local ones can be copied out.
 * When the system property standin.url is set, the Drive requests go to that server, as ApiClient's do.
 */
public class CloudDataSource extends LogRecorder {
    static final String TAG = "RTDriveMirrorManager";
    static final Scope DRIVE_SCOPE = new Scope(DriveScopes.DRIVE_APPDATA);

    /** Set when the next file list should copy the Drive logs this device lacks. */
    public static boolean needsLogRefresh;

    private static CloudDataSource instance;

    public GoogleSignInAccount signInAccount;
    public boolean signedIn;
    public Drive driveService;
    /** The names of the Drive logs, and their Drive file ids by name, from the last file list. */
    public final List<String> driveFileNames = new ArrayList<>();
    public final Map<String, String> driveFileIds = new ConcurrentHashMap<>();
    public Date fileListDate;
    /** Runs the Drive requests one at a time. */
    final Executor executor = Executors.newSingleThreadExecutor();

    public static CloudDataSource getInstance() {
        if (instance == null)
            instance = new CloudDataSource();
        return instance;
    }

    /** Made the active store (BaseActivity.initDataSource): the first time, asks whether to use Drive. */
    @Override public void onStart() {
        restoreLogs();
        if (AppPrefs.getBoolean("cloudFirstRun")) {
            enableCloud();
        } else {
            new AlertDialog.Builder(TappedApp.currentActivity, R.style.DialogTheme)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle("Google Drive")
                    .setMessage("Keep a copy of your tracking logs in Google Drive?")
                    .setPositiveButton("Use Google Drive", new FirstRunRetryListener(this))
                    .setNegativeButton("Not Now", new FirstRunDialogListener(this))
                    .setCancelable(false)
                    .show();
        }
    }

    @Override public void onStop() {
    }

    /** Keeps Drive chosen and signs in, with the account already signed in when it has the Drive scope. */
    public void enableCloud() {
        AppPrefs.putString("pref_useCloud", "1");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(TappedApp.appContext);
        if (account != null && GoogleSignIn.hasPermissions(account, DRIVE_SCOPE)) {
            signInAccount = account;
            onSignedIn();
        } else {
            // The result comes back to BaseActivity.onActivityResult, then to onSignedIn or onSyncFailed.
            TappedApp.currentActivity.startActivityForResult(signInClient().getSignInIntent(),
                    BaseActivity.GOOGLE_SIGN_IN_CODE);
        }
    }

    GoogleSignInClient signInClient() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(DRIVE_SCOPE).build();
        return GoogleSignIn.getClient(TappedApp.appContext, options);
    }

    /** Builds the Drive service for signInAccount and lists the Drive logs. */
    public void onSignedIn() {
        signedIn = true;
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(TappedApp.appContext,
                Collections.singleton(DriveScopes.DRIVE_APPDATA)).setSelectedAccount(signInAccount.getAccount());
        NetHttpTransport transport = new NetHttpTransport();
        String standin = System.getProperty(ApiClient.STANDIN_PROPERTY);
        if (standin != null)
            // as ApiClient does: each request goes there, with the host it was meant for
            transport = new NetHttpTransport.Builder().setConnectionFactory(url -> {
                HttpURLConnection connection = (HttpURLConnection) new URL(standin + url.getFile()).openConnection();
                connection.setRequestProperty("X-Original-Host", url.getHost());
                return connection;
            }).build();
        driveService = new Drive.Builder(transport, GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(TappedApp.appName).build();
        needsLogRefresh = true;
        TappedApp.showSpinner("Connecting to Google Drive\u2026");
        authorize();
    }

    /** The first file list also tells whether Drive accepts the account (AuthFailureHandler). */
    void authorize() {
        Task<?> list = Tasks.call(executor, new DriveFileListCallable(this));
        list.addOnSuccessListener(result -> onAuthSuccess());
        queryFiles(list, new AuthFailureHandler(this));
    }

    @SuppressWarnings("unchecked")
    void queryFiles(Task list, OnFailureListener failure) {
        list.addOnSuccessListener(new DriveFileListListener(this)).addOnFailureListener(failure);
    }

    void queryFiles() {
        queryFiles(Tasks.call(executor, new DriveFileListCallable(this)), DriveErrorLogger.INSTANCE);
    }

    /** Drive takes the account: saves and deletes are mirrored from now on. */
    public void onAuthSuccess() {
        active = true;
        TappedApp.showSpinner(null);
    }

    /** Drive can't be reached: offers to try again or to keep the logs on this device only. */
    public void onAuthFailure() {
        active = false;
        new AlertDialog.Builder(TappedApp.currentActivity, R.style.DialogTheme)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle("Google Drive Unavailable")
                .setMessage("Your tracking logs can't be synced with Google Drive right now.")
                .setPositiveButton("Retry", new FirstRunRetryListener(this))
                .setNegativeButton("Use This Device", new FirstRunDialogListener(this))
                .setCancelable(false)
                .show();
    }

    /** Sign-in failed or was cancelled. */
    public void onSyncFailed() {
        signedIn = false;
        TappedApp.showSpinner(null);
        onAuthFailure();
    }

    /** The user granted Drive access (request DATA_RECOVER_CODE): the list is tried again. */
    public void onRecoverConfirmed() {
        authorize();
    }

    /** The user refused Drive access: signs out, and SignOutCompleteListener returns to the local store. */
    public void onRecoverDeclined() {
        AppPrefs.putBoolean("cloudFirstRun", true);
        TappedApp.showSpinner(null);
        signInClient().signOut().addOnCompleteListener(new SignOutCompleteListener(this));
    }

    /** Another store replaces this one. */
    @Override public void release() {
        active = false;
        AppPrefs.putString("pref_useCloud", "0");
    }

    /** Today's track was saved: updates its Drive copy, or creates one once the Drive files are known. */
    @Override public void onData(ConfigValue data, String name) {
        String fileId = driveFileIds.get(name);
        if (fileId != null) {
            Tasks.call(executor, new FileUploadTask(this, data, name, fileId))
                    .addOnSuccessListener(new DriveSyncListener(this))
                    .addOnFailureListener(DriveUpdateFailureListener.INSTANCE);
        } else if (fileListDate != null) {
            ArrayList<String> names = new ArrayList<>();
            names.add(name);
            new LogUploadTask().execute(names);
        }
    }

    /** A log was deleted here: deletes its Drive copy. */
    @Override public void onMessage(String name) {
        String fileId = driveFileIds.remove(name);
        driveFileNames.remove(name);
        if (fileId != null)
            Tasks.call(executor, new FileDeleteCallable(this, fileId))
                    .addOnFailureListener(DriveUpdateFailureListener.INSTANCE);
    }

    /** A Drive copy was updated; a file list from an earlier day is fetched again, with the logs it lacks. */
    public void onFileUpdated() {
        if (!ConfigLoader.isCurrent(null, fileListDate)) {
            needsLogRefresh = true;
            queryFiles();
        }
    }

    /** The user agreed to copy the local logs to Drive: the next file list uploads the ones it lacks. */
    public void confirmSync() {
        TappedApp.hasPendingUploads = true;
        queryFiles();
    }

    /** After a refresh, offers to copy the local logs that Drive lacks. */
    void offerSync() {
        int missing = 0;
        for (String name : TrackLogManager.listLogFiles())
            if (!driveFileIds.containsKey(name))
                missing++;
        if (missing > 0)
            new AlertDialog.Builder(TappedApp.currentActivity, R.style.DialogTheme)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle("Google Drive")
                    .setMessage(String.format("%d tracking logs on this device are not in Google Drive. Copy them there?", missing))
                    .setPositiveButton("Copy", new SyncConfirmClickListener(this))
                    .setNegativeButton("Not Now", null)
                    .show();
    }

    /**
     * Uploads local logs to Drive (DriveUploadTask): the names given, or with none, every local log
     * that the last file list lacks. Then copies in the Drive logs when a refresh is due.
     */
    public class LogUploadTask extends AsyncTask<ArrayList, Void, Map<String, String>> {
        /** The uploads of the running queue not yet done. */
        public static int count;
        public final CloudDataSource manager = CloudDataSource.this;
        final HashSet<String> known = new HashSet<>();

        @Override protected void onPreExecute() {
            known.addAll(driveFileIds.keySet());
        }

        @Override protected Map<String, String> doInBackground(ArrayList... lists) {
            ArrayList<String> names = new ArrayList<>();
            if (lists.length == 0) {
                for (String name : TrackLogManager.listLogFiles())
                    if (!known.contains(name))
                        names.add(name);
            } else {
                for (ArrayList list : lists)
                    names.addAll(list);
            }
            HashMap<String, String> created = new HashMap<>();
            count = names.size();
            for (String name : names) {
                try {
                    Task<?> upload = Tasks.call(executor, new DriveUploadTask(this, name));
                    upload.addOnSuccessListener(ResultListener.INSTANCE);
                    created.put(name, (String) Tasks.await(upload));
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't upload " + name, e);
                }
                count--;
            }
            return created;
        }

        @Override protected void onPostExecute(Map<String, String> created) {
            for (Map.Entry<String, String> file : created.entrySet()) {
                if (!driveFileIds.containsKey(file.getKey()))
                    driveFileNames.add(file.getKey());
                driveFileIds.put(file.getKey(), file.getValue());
            }
            TappedApp.hasPendingUploads = false;
            if (needsLogRefresh)
                new LogRefreshTask().execute();
            else
                TappedApp.showSpinner(null);
        }
    }

    /** Copies the Drive logs that this device lacks into filesDir, then reloads the logs. */
    public class LogRefreshTask extends AsyncTask<ArrayList, Void, Void> {
        final HashMap<String, String> missing = new HashMap<>();

        @Override protected void onPreExecute() {
            for (String name : driveFileNames)
                if (!new File(TappedApp.filesDir, name).exists())
                    missing.put(name, driveFileIds.get(name));
        }

        @Override protected Void doInBackground(ArrayList... lists) {
            new FileSource().fetch(missing);
            return null;
        }

        @Override protected void onPostExecute(Void result) {
            needsLogRefresh = false;
            TappedApp.showSpinner(null);
            restoreLogs();
            offerSync();
        }
    }

    /** Downloads Drive files into filesDir (DriveFileDownloader), by name and id. */
    public final class FileSource {
        public final CloudDataSource cloud = CloudDataSource.this;

        void fetch(Map<String, String> files) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                try {
                    Tasks.await(Tasks.call(executor, new DriveFileDownloader(this, file.getValue(), file.getKey())));
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't download " + file.getKey(), e);
                }
            }
        }
    }
}
