/*
 * Checks that a log upload with a refused access token ends in an error broadcast. start builds
 * the main activity and registers a receiver that appends each local broadcast of the posted-log
 * or error action to broadcasts. The test records a day of locations through LocationTracker and
 * hands the cached log to a fresh StravaUploader holding a bare token. It then polls with waitFor
 * until a broadcast arrives and reads the error bundle through lastError.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.welriria.activity.TabViewController;
import com.welriria.app.TappedApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.codec.JsonObject;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class StravaTest {
    /**
     * Filled on the main looper by the receiver registered in start, in arrival order; lastError
     * reads only its last element.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() {
        AppPrefs.putBoolean("cloudFirstRun", true);
        Robolectric.buildActivity(TabViewController.class).setup();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(StravaUploader.logPostedAction);
        filter.addAction(StravaUploader.errorAction);
        // Registered on the app's own local broadcast manager, so it hears only broadcasts sent
        // through that same manager.
        TappedApp.localBroadcastManager.registerReceiver(receiver, filter);
    }

    /**
     * Polls done, and between polls advances the main looper by 500 ms of simulated time so posted
     * work and broadcasts are delivered. It also sleeps 20 ms of real time so background threads
     * can progress, and fails with "timed out" once 15000 ms of real time have passed.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // The check comes after done is read, so a condition that is already true returns at
            // once without advancing the clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Records a day as the GPS hands its fixes to the tracker: up a lift, then down a run. Returns its log name. */
    static String recordDay(int points) {
        // Fine location is granted and the GPS provider enabled before the tracker is given any
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.setModes(4);
        long now = System.currentTimeMillis();
        // For points = 60 the locations run from now to now + 590 s, in steps of 10 s for i =
        // 0..59.
        for (int i = 0; i < points; i++)
            tracker.onLocationChanged(fix(i, points, now));
        tracker.setModes(0x14);
        // The name is formatted from the current date, not from the recorded times.
        return TrackLogManager.formatLogName(new Date());
    }

    /** The i-th of n GPS fixes, 10 s apart: up a lift, then down a run. */
    static Location fix(int i, int n, long start) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // up climbs to n/2 and falls back: for n = 60, i = 10 and i = 50 both give 10 and i = 30
        // gives 30, so latitude and altitude peak mid-way, at 2500 + 300 = 2800 for i = 30.
        int up = Math.min(i, n - i);
        fix.setLatitude(39.060 + up * 0.0002);
        fix.setLongitude(-108.150 + i * 0.0001);
        fix.setAltitude(2500 + up * 10);
        fix.setAccuracy(5);
        // For n = 60, i = 0..29 move at 3 m/s and i = 30..59 at 12 m/s.
        fix.setSpeed(i < n / 2 ? 3 : 12);
        // The long literal keeps i * 10000 in long arithmetic.
        fix.setTime(start + i * 10000L);
        return fix;
    }

    private Bundle lastError() {
        // Throws if nothing was broadcast, so callers wait first; any earlier broadcasts are
        // ignored.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(StravaUploader.errorAction, last.getAction());
        return last.getBundleExtra("noteTag");
    }

    @Test
    public void refusedTokenBroadcastsTheError() {
        JsonObject log = TrackLogManager.INSTANCE.getCachedLog(recordDay(60));
        // A new uploader replaces the shared instance, so the token set below is the one the
        // upload uses.
        StravaUploader.instance = new StravaUploader();
        JsonObject token = new JsonObject();
        token.put("access_token", "revoked");
        // The token object holds only an access_token, and the test expects the upload to come
        // back as a 401.
        StravaUploader.instance.stravaData = token;
        StravaUploader.instance.uploadActivity(log);

        // The upload finishes off the calling thread, so the test waits for any broadcast before
        // reading it.
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(401, lastError().getInt("status"));
        assertEquals("Authorization Error", lastError().getString("message"));
    }
}
