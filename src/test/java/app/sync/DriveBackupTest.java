/*
 * Checks how the app behaves with Google Drive chosen as track storage. It downloads day logs
 * found only in Drive, uploads new and updated logs as app-data files, and removes the Drive copy
 * when a log is deleted. With Drive off, logs stay local. A Robolectric shadow of GoogleAuthUtil
 * supplies the access token. The test runner's DriveApi handler answers the Drive requests, and
 * the test seeds and reads its files map under the handler's lock. waitFor, the track points and
 * the recorded days come from StravaTest.
 */
package app.sync;

import static app.sync.StravaTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;
import com.welriria.app.TappedApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import app.codec.JsonArray;
import app.codec.PlistEncoder;
import app.geo.Trail;
import stubs.AppTestRunner;
import stubs.DriveApi;

@RunWith(AppTestRunner.class)
@Config(shadows = DriveBackupTest.PlayServicesTokens.class)
public class DriveBackupTest {
    /** Play services, which Robolectric lacks, hands the signed-in account's Drive access token. */
    @Implements(GoogleAuthUtil.class)
    public static class PlayServicesTokens {
        /**
         * Returns a token built from the account name, with no network call.
         */
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return "ya29.token-for-" + accountName;
        }
    }

    /**
     * The server's handler for Drive requests, whose files map holds the uploaded files and the
     * seeded ones.
     */
    private final DriveApi drive = (DriveApi) AppTestRunner.server.apis.get("www.googleapis.com");
    private TabViewController activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(TabViewController.class).setup().get();
    }

    private DriveApi.File driveFile(String name) {
        // Read under the handler's lock, as when seeding. The method returns null when no app-data
        // file has the name.
        synchronized (drive) {
            for (DriveApi.File file : drive.files.values())
                if (file.appData && name.equals(file.name))
                    return file;
        }
        return null;
    }

    @Test
    public void driveMirrorsTheLogs() throws Exception {
        // a day recorded on another phone, only in Drive
        String earlier = TrackLogManager.formatLogName(new Date(System.currentTimeMillis() - 86400000L));
        JsonArray points = new JsonArray();
        // Sixty points for that earlier day, each wrapped as a Trail.
        for (int i = 0; i < 60; i++)
            points.list.add(new Trail(StravaTest.fix(i, 60, System.currentTimeMillis() - 86400000L)));
        DriveApi.File only = new DriveApi.File();
        only.id = "elsewhere";
        only.name = earlier;
        // Marked as app data, like the files driveFile looks for.
        only.appData = true;
        only.content = PlistEncoder.encode(points);
        synchronized (drive) {
            drive.files.put(only.id, only);
        }

        // Google Drive chosen as Track Storage in the Preferences; the user agrees and signs in
        shadowOf(activity).clickMenuItem(R.id.menu_preferences);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        ((ListPreference) preferences.findPreference("pref_useCloud")).setValue("1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The app starts sign-in for a result under request code 103.
        assertEquals(103, signIn.requestCode);
        // Answering with RESULT_OK and a signed-in account lets the app go on to use Drive for
        // that account.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("skier@example.com", "com.google"))));

        File downloaded = new File(TappedApp.filesDir, earlier);
        // The file that existed only in Drive is written under the same name in the app's files
        // directory.
        waitFor(downloaded::exists);
        // Once the cloud source is active and no log refresh is pending, the downloaded day is in
        // the log cache.
        waitFor(() -> CloudDataSource.getInstance().active && !CloudDataSource.needsLogRefresh);
        assertNotNull(TrackLogManager.INSTANCE.getCachedLog(earlier));

        String today = StravaTest.recordDay(60);
        File saved = new File(TappedApp.filesDir, today);
        // recordDay returns the name of today's log, and its Drive copy must match the saved file
        // byte for byte.
        waitFor(() -> driveFile(today) != null);
        assertArrayEquals(Files.readAllBytes(saved.toPath()), driveFile(today).content);
        // tracking again the same day updates its Drive copy
        waitFor(() -> CloudDataSource.getInstance().driveFileIds.containsKey(today));
        StravaTest.recordDay(30);
        waitFor(() -> driveFile(today).content.length == saved.length());

        // Deleting with true also removes the Drive copy, while the earlier day's file stays.
        TrackLogManager.INSTANCE.deleteLog(TrackLogManager.INSTANCE.getCachedLog(today), true);
        waitFor(() -> driveFile(today) == null);
        assertNotNull(driveFile(earlier));
    }

    @Test
    public void withDriveOffTheLogsStayLocal() {
        // cloudFirstRun is set and storage is set to 0, then the data source is rebuilt from that
        // preference.
        AppPrefs.putBoolean("cloudFirstRun", true);
        AppPrefs.putString("pref_useCloud", "0");
        activity.initDataSource(AppPrefs.getIntFromString("pref_useCloud"));
        int files = drive.files.size();
        String today = StravaTest.recordDay(60);
        assertTrue(new File(TappedApp.filesDir, today).exists());
        assertTrue(TappedApp.dataStore instanceof LocalDataSource);
        // Nothing was uploaded: the data store is local and the Drive file count is unchanged.
        assertEquals(files, drive.files.size());
    }
}
