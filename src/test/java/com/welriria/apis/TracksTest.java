/*
 * Drives the Tracks tab of the launched app under Robolectric. Tests turn tracking on with the
 * row's switch and start the location service by hand, then feed simulated GPS fixes on a 15 s
 * clock. They then check the day list and its exports, the 3D map, deletion, posted lift waits and
 * uploads to Strava. openTracks, which each test calls first, sets the activity and controller
 * fields, and fix advances the shared timestamp. settle and tap run the main looper and also
 * sleep, so that posted tasks and work on other threads finish before a check; row finds a list
 * row by its leading text.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.POWDERHORN.R;
import com.welriria.activity.TabViewController;
import com.welriria.app.LocationService;
import com.welriria.app.TappedApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.leaderboard.MapFragment;
import app.sync.LiftStatus;
import app.sync.LocationTracker;
import app.sync.StravaUploader;
import app.sync.TrackLogManager;
import app.leaderboard.SectionedTableFragment;
import app.leaderboard.TrackDetailFragment;
import stubs.AppTestRunner;
import stubs.DwellApi;
import stubs.StravaApi;

@RunWith(AppTestRunner.class)
public class TracksTest {
    /**
     * The Robolectric application of this run; its permissions, started services, notifications
     * and files are what the app under test uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TabViewController> controller;
    private TabViewController activity;
    /**
     * Timestamp of the last simulated fix; fix adds 15000 to it before each use, so the first fix
     * is 15 s after the test started.
     */
    private long time = System.currentTimeMillis();

    @Before
    public void freshApp() {
        // the tracker and lift list are app-wide singletons: each test starts as a fresh app run does
        LocationTracker.instance = null;
        LiftStatus.instance = null;
    }

    /**
     * Twenty rounds of a 50 ms main-looper idle and a 50 ms real sleep, about 1 s of each. Tasks
     * posted to the looper run, and work on other threads gets real time to finish and post its
     * results.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Moves the looper clock 1.1 s on before clicking. performClick returns true only when a click
     * listener ran, so tapping a view without one fails the test; settle lets the resulting screen
     * change complete.
     */
    private static void tap(View view) {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(view.performClick());
        settle();
    }

    /**
     * The fragment now shown in the activity's container: what navigation pushes and what
     * popBackStackImmediate reveals.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Only rows the RecyclerView has laid out as children are searched, so a row scrolled off
     * screen is not found. The first child whose visible text starts with text wins, and with no
     * match the error lists every text in the list.
     */
    private View row(String text) {
        RecyclerView list = ((SectionedTableFragment) top()).recyclerView;
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screens.texts(list.getChildAt(i)).startsWith(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " not in " + Screens.texts(list));
    }

    /** The Tracks tab of the launched app, with the device's GPS and location permission. */
    private void openTracks() {
        // Granted before launch, so the app starts with location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup takes the activity through create, start and resume, using the package's own
        // launch intent.
        controller = Robolectric.buildActivity(TabViewController.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        // After the launch settles, menu item id 3 (an id, not a position) is selected; the assert
        // checks that it shows the tracks screen.
        settle();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(3);
        settle();
        assertTrue(top() instanceof TrackViewController);
    }

    /** Turns tracking on with the switch, and the service that the app starts on, as Android does. */
    private void switchTracking() {
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Same 1.1 s spacing as tap, but the switch's click result is not asserted.
        row("Tracking").findViewById(R.id.switchButton).performClick();
        // Robolectric records a started service without running it, so the test builds
        // LocationService from that intent and calls create and onStartCommand with start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        // A null intent means no service was started, and the step is skipped.
        if (service != null)
            Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        settle();
    }

    /** The GPS delivers a fix 15 s after the last one. */
    private void fix(double lon, double lat, double alt, float accuracy) {
        // Each fix has speed 6 m/s and a time 15 s after the previous one. The looper is idled 15
        // s first so that SystemClock, and with it the elapsed-realtime stamp, moves by the same
        // 15 s; the final idle delivers the location to listeners.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAltitude(alt);
        l.setAccuracy(accuracy);
        l.setSpeed(6);
        l.setTime(time += 15000);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** A wait at the base of Mesa Express, its ride to the top and a run back down; a fix with poor accuracy on the way. */
    private void lap() {
        // A lap is 24 fixes, 360 s of clock. First come three fixes at latitude 39.0694, 15 s
        // apart, stepping east 0.0004° each: -108.1506, -108.1502, -108.1498.
        for (int i = 0; i < 3; i++)
            fix(-108.1506 + i * 0.0004, 39.0694, 2500, 5);
        // Eight ride fixes, each 60 m higher. At k = 8 the point is -108.1506 + 0.0054 =
        // -108.1452, 39.0694 - 0.0093 = 39.0601, altitude 2500 + 480 = 2980: the top checked in
        // the GPX and in the posted activity.
        for (int k = 1; k <= 8; k++)
            fix(-108.1506 + 0.000675 * k, 39.0694 - 0.0011625 * k, 2500 + 60 * k, 5);
        // Twelve fixes back down, 40 m each. At k = 12, sin(π) = 0, so the run ends at -108.1452 -
        // 0.0054 = -108.1506, 39.0694, 2500, where the lap began; the sine bows the path up to
        // 0.002° west, most at k = 6.
        for (int k = 1; k <= 12; k++) {
            fix(-108.1452 - 0.00045 * k - 0.002 * Math.sin(Math.PI * k / 12), 39.0601 + 0.000775 * k, 2980 - 40 * k, 5);
            // After the sixth run fix comes one with 45 m accuracy, off the path; the export test
            // checks that its longitude -108.1530 is absent from the GPX.
            if (k == 6)
                fix(-108.1530, 39.0600, 2700, 45);
        }
    }

    /**
     * Row 1 picks the KML row, any other number the GPX row. The chooser's EXTRA_INTENT is the
     * send intent, and its EXTRA_STREAM must be a content URI under the package's cache. The file
     * of that name in the cache directory is read back as UTF-8.
     */
    private String sent(int row) throws Exception {
        tap(row(row == 1 ? "Email as KML Document" : "Email as GPX Document"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + app.getPackageName() + "/cache/", uri.toString().replace(uri.getLastPathSegment(), ""));
        return new String(java.nio.file.Files.readAllBytes(new File(app.getCacheDir(), uri.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aDayLoggedIsListedExportedMappedAndDeleted() throws Exception {
        openTracks();
        switchTracking();
        NotificationManager notes = app.getSystemService(NotificationManager.class);
        // Notification id 1 carries the tracking title; its content intent is what the next test
        // sends to stop logging.
        Notification note = shadowOf(notes).getNotification(1);
        assertEquals("Tracking is active", shadowOf(note).getContentTitle().toString());
        // Two laps between switching on and off make the day count 2 runs.
        lap();
        lap();
        switchTracking();
        String day = Screens.texts(row("Today:"));
        assertTrue(day, day.contains("Today:  2 runs\nVertical: "));

        tap(row("Today:").findViewById(R.id.cellImageAccessory));
        assertTrue(top() instanceof TrackDetailFragment);
        // KML coordinates run lon,lat,alt, so the first base fix reads -108.150600,39.069400,2500.
        // GPX gives lat before lon and contains the lift top, but not the 45 m fix.
        String kml = sent(1), gpx = sent(2);
        assertTrue(kml, kml.contains("-108.150600,39.069400,2500 "));
        assertTrue(gpx, gpx.contains("<trkpt lat=\"39.060100\" lon=\"-108.145200\"><ele>2980.0</ele>"));
        assertFalse(gpx, gpx.contains("-108.153000"));

        // Back on the list, the day's 3D button opens the map: the terrain image must be cached as
        // a file, the scene must hold one child and no toast may have appeared.
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        tap(row("Today:").findViewById(R.id.button3d));
        assertTrue(top() instanceof MapFragment);
        MapFragment map = (MapFragment) top();
        assertTrue(new File(MapFragment.cacheDir, "TerrainBase.jpg").isFile());
        assertEquals(1, map.sceneView.getScene().getChildren().size());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        TrackViewController tracks = (TrackViewController) top();
        // A left swipe goes straight to the swipe helper's callback, then the confirmation
        // dialog's positive button is clicked. Afterwards the day row is gone and no TrackLog_
        // file is left in the files directory.
        tracks.swipeHelper.onSwiped(tracks.recyclerView.getChildViewHolder(row("Today:")), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(Screens.texts(tracks.recyclerView).contains("Today:"));
        assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("TrackLog_")).length);
    }

    @Test
    public void aWaitAtALiftBaseIsPostedAgainAfterTheServerForgetsTheTokenAndTheNotificationStopsLogging() throws Exception {
        openTracks();
        switchTracking();
        // The server is restarted after tracking is on and before any fix; the base wait must
        // still arrive, exactly once.
        AppTestRunner.stopServer();
        AppTestRunner.startServer();
        lap();
        List<String> posted = ((DwellApi) AppTestRunner.server.apis.get("service.example")).waitTimes;
        // Up to 50 settles, about 50 s, for the wait to reach the server.
        for (int i = 0; i < 50 && posted.isEmpty(); i++)
            settle();
        assertEquals(1, posted.size());
        // The posted JSON names the lift, lasts 45 and carries the session's resort id as app_id.
        JSONObject wait = new JSONObject(posted.get(0));
        assertEquals("powderhorn-lift-1", wait.getString("lift_id"));
        assertEquals(45, wait.getInt("duration"));
        assertEquals(TappedApp.userSession.getResortId(), wait.getString("app_id"));

        // Sending the content intent is what tapping the notification does. Afterwards bit 4 of
        // the tracker's modes is clear, and the day shows its single lap as 1 run.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentIntent.send();
        settle();
        assertEquals(0, LocationTracker.getInstance().modes & 4);
        assertTrue(Screens.texts(row("Today:")).startsWith("Today:  1 run\n"));
    }

    /**
     * Polls up to 40 settles, about 40 s, until the latest toast has the text, then asserts it.
     */
    private void waitForToast(String text) {
        for (int i = 0; i < 40 && !text.equals(ShadowToast.getTextOfLatestToast()); i++)
            settle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDayIsPostedToStravaFromItsDetailAfterConsentAndAuthorization() throws Exception {
        openTracks();
        switchTracking();
        lap();
        switchTracking();
        tap(row("Today:").findViewById(R.id.cellImageAccessory));
        // the activity type chooser behind the Strava row's accessory
        tap(row("Post to Strava as Activity").findViewById(R.id.cellImageAccessory));
        // The activity type chooser is the dialog fragment tagged dialog.
        DialogFragment chooser = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView types = chooser.getDialog().findViewById(R.id.listView);
        // Snowboard, in the first row's view reused for it, as a scrolled list does
        types.getAdapter().getView(1, types.getChildAt(0), types).findViewById(R.id.checkBox).performClick();
        settle();

        tap(row("Post to Strava as Activity"));
        // The positive button of the consent alert; the app then opens the authorize URL, seen as
        // the next started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // the browser: the athlete approves, and Strava sends it back to the app's link
        String authorize = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(authorize, authorize.startsWith("https://www.strava.com/oauth/mobile/authorize?"));
        // The path from /oauth on is requested at the base URL in the standin.url system property,
        // with X-Original-Host naming the host meant. Redirects are not followed, so the 302 and
        // its Location link can be read.
        HttpURLConnection page = (HttpURLConnection) new URL(System.getProperty("standin.url")
                + authorize.substring(authorize.indexOf("/oauth"))).openConnection();
        page.setRequestProperty("X-Original-Host", "www.strava.com");
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // the app is running (singleTask): Android pauses it, hands it the link and resumes it
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).resume();
        waitForToast("Activity Posted to Strava");
        StravaApi strava = (StravaApi) AppTestRunner.server.apis.get("www.strava.com");
        // A point holds longitude at index 1 and altitude at index 2. Point 0 is the first base
        // fix; point 10, after 3 base and 8 ride fixes, is the lift top at 2980.
        StravaApi.Activity posted = strava.activities.get(0);
        assertEquals("snowboard", posted.type);
        assertEquals(-108.1506, posted.points.get(0)[1], 1e-6);
        assertEquals(2980, posted.points.get(10)[2], 0.1);

        // with consent given and the token fresh, the row posts straight away
        ShadowToast.reset();
        // The toast was reset so that only a new toast counts. With consent given, the second tap
        // posts without any dialog or browser step, making 2 activities.
        tap(row("Post to Strava as Activity"));
        waitForToast("Activity Posted to Strava");
        assertEquals(2, strava.activities.size());
    }

    @Test
    public void aDayLoggedOnTheSeasonsFirstDayIsListed() throws Exception {
        openTracks();
        switchTracking();
        lap();
        switchTracking();
        // the day's log, as if it had been logged on the first day of the season
        Date first = TappedApp.userSession.seasonStart;
        // Copies today's log to the file name for the season's first day, replacing any file
        // there, so the log exists for two days.
        Files.copy(new File(app.getFilesDir(), TrackLogManager.formatLogName(new Date())).toPath(),
                new File(app.getFilesDir(), TrackLogManager.formatLogName(first)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // All Seasons, picked in the season chooser, lists the days anew
        tap(row(((app.codec.JsonObject) TrackLogManager.seasonParams.map.get("values")).getString("1")));
        DialogFragment seasons = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ListView) seasons.getDialog().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.checkBox).performClick();
        // The first chooser entry's checkbox was clicked; the list then counts both logged days.
        settle();
        String days = Screens.texts(((SectionedTableFragment) top()).recyclerView);
        assertTrue(days, days.contains("(2 days total)"));
    }
}
