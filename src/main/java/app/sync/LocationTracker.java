/*
 * Runs GPS tracking as a bitmask of modes and feeds the fixes to the map, to a track log and to
 * lift dwell detection. setModes is the one place where modes change. It starts or stops
 * LocationService and the orientation listener, arms the 30 s timeout and the suspend timers, and
 * broadcasts logging changes. onLocationChanged turns each accurate fix into a map position,
 * appends it to track and follows a currentLift from waiting near a base lift until riding up. Low
 * battery, inactivity and leaving the map move modes into pendingModes, which restoreGps turns
 * back on.
 */
package app.sync;

import app.config.AppImpl;
import com.welriria.app.GlympseManager;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welriria.POWDERHORN.R;
import com.welriria.activity.MessageDialogController;
import com.welriria.app.LocationService;
import com.welriria.app.TappedApp;

import app.codec.DataNumber;
import app.codec.GeoValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.codec.TimeValue;
import app.geo.Coordinate;
import app.geo.MapPosition;
import app.geo.Trail;
import app.map.MapDisplay;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationTracker implements SensorEventListener, LocationListener {
    /** Broadcast when track logging is turned on or off. */
    public static final String ACTION_LOGGING_CHANGED = TappedApp.packageName+".loggingChanged";
    /** User has resumed tracking from a "suspended" notification. */
    public static final String ACTION_RESTORE_GPS = TappedApp.packageName+".restoreGPS";
    /** User has turned off tracking from a "suspended" notification. */
    public static final String ACTION_STOP_LOGGING = TappedApp.packageName+".stopLogging";
    /** Seconds without movement before tracking is suspended, indexed by "pref_suspend". */
    public static final int[] SUSPEND_DELAYS = { 300, 600, 900, 1200, 0 };
    /**
     * Battery fraction below which tracking is suspended, indexed by "pref_stoplogs". Index 0
     * gives 0.0, which no level can fall below, so that setting never suspends.
     */
    public static final float[] STOP_BATTERY_LEVELS = { 0.0f, .1f, .2f, .3f, .4f };
    public static LocationTracker instance = null;
    /**
     * Creates the tracker on first call. The constructor reads system services and registers
     * receivers through TappedApp.appContext, so that context must already be set.
     */
    public static LocationTracker getInstance() {
        if (instance == null) instance = new LocationTracker();
        return instance;
    }
    /**
     * Bit 4 is track logging. Bits 1 and 2 drive map updates (modes & 3). Bit 1 is also cleared
     * again 30 s after it is set. Callers pass 0x10 to setModes to clear the given bits instead of
     * setting them.
     */
    public int modes;
    public final Trail trail = new Trail();
    public LocationListener singleFixListener;
    public MapDisplay mapListener;
    public LocationManager locationManager;
    public final SensorManager sensorManager;
    public final Display display;
    public String suspendTitle;
    public String suspendMessage;
    /**
     * Modes that suspendFor turned off and that restoreGps will turn back on. When logging stops,
     * setModes also reads bit 4 here to decide runLogEnabled.
     */
    public int pendingModes;
    /**
     * Mode saved when fine-location permission has to be requested, with -1 standing for a single
     * fix.
     */
    public int pendingMode;
    public final Handler handler;
    /**
     * Map index of the last accurate fix. updateMap compares it with the map the listener is
     * showing.
     */
    public int mapIndex;
    /**
     * Used while the app is in the foreground. It suspends bits 2 and 4, then offers Resume or
     * Stop, whose actions reach actionReceiver as ACTION_RESTORE_GPS or ACTION_STOP_LOGGING.
     */
    public final Runnable resumeRunnable = new Runnable() {
        @Override public void run() {
            suspendFor(6);
            TappedApp.showMessageDialog(suspendTitle, suspendMessage,
                    "Resume", "Stop", ACTION_RESTORE_GPS, ACTION_STOP_LOGGING);
        }
    };
    /**
     * Used in the background. It suspends the same bits and shows notification 1 instead of a
     * dialog.
     */
    public final Runnable suspendRunnable = new Runnable() {
        @Override public void run() {
            suspendFor(6);
            TappedApp.showNotification(1, "Tracking Suspended",
                    suspendTitle, suspendMessage, null);
        }
    };
    /**
     * 17 is 0x10 | 1, so only bit 1 is cleared. setModes posts this 30 s after a request that
     * includes bit 1.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override public void run() {
            setModes(17);
        }
    };
    public boolean sensorRegistered;
    // current location data
    public Coordinate lastPosition = new Coordinate();
    /**
     * Map point of the latest accurate fix. scheduleTimers treats an x or y of 0 as being outside
     * the map.
     */
    public PointF lastPoint;
    public Location lastLocation;

    public float batteryThreshold;
    /**
     * Despite the name, suspendIfStationary adds whole minutes to this, and scheduleTimers resets
     * it to 0.
     */
    public long stationaryMillis;
    /**
     * Started only while the last point is outside the map. It suspends tracking with the
     * outside-map message.
     */
    public Timer suspendTimer;
    /**
     * Recreated on every scheduleTimers call. It suspends tracking when no fix arrives for the
     * whole period.
     */
    public Timer stationaryTimer;
    // track logging
    public JsonArray track;
    /**
     * Start time of the current track. saveTrack uses it to name the log.
     */
    public Date trackStart;
    /**
     * Track size when logging last turned on. A dwell whose backward walk reaches below this index
     * gets confidence 50.
     */
    public int lastPointCount;
    /** When not null user is on a lift */
    public JsonObject currentLift;
    /**
     * Altitude when the current lift was entered or changed. A drop of more than 10 ends the wait,
     * and a climb near a lift records the exit.
     */
    public double lastAltitude;

    /**
     * Battery and stop actions arrive through the system registration, and stop and restore arrive
     * through the local broadcast manager. Stop clears pendingModes first, so setModes(20) stores
     * runLogEnabled as false.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                onBatteryChanged(intent);
            else if (ACTION_STOP_LOGGING.equals(intent.getAction())) {
                pendingModes = 0;
                setModes(20);
            }
            else if (ACTION_RESTORE_GPS.equals(intent.getAction())) restoreGps();
        }
    };

    /**
     * Registers actionReceiver twice: once with the system as not exported, for battery and stop,
     * and once locally, for stop and restore. It then reads the battery threshold and checks the
     * battery at once. Since modes is still 0, this first check cannot suspend anything.
     */
    public LocationTracker() {
        handler = new Handler(Looper.getMainLooper());
        sensorManager = (SensorManager)TappedApp.appContext.getSystemService(Context.SENSOR_SERVICE);
        WindowManager wm = (WindowManager)TappedApp.appContext.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        locationManager = (LocationManager) TappedApp.appContext.getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_STOP_LOGGING);
        TappedApp.appContext.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(ACTION_STOP_LOGGING);
        filter.addAction(ACTION_RESTORE_GPS);
        TappedApp.localBroadcastManager.registerReceiver(actionReceiver, filter);
        batteryThreshold = STOP_BATTERY_LEVELS[AppPrefs.getIntFromString("pref_stoplogs")];
        onBatteryChanged(null);
        if (TappedApp.hasLiftFeature) {
            // Reading INSTANCE forces DwellApiClient to be initialised while the constructor runs.
            DwellApiClient client = DwellApiClient.INSTANCE;
        }
    }

    /**
     * Suspends tracking when the battery is low.
     * If {@code intent} is {@code null} the current battery status is read.
     */
    public final void onBatteryChanged(Intent intent) {
        // Acts only while logging (bit 4) is on. suspendFor(6) also pauses bit 2 if it is set.
        // With a threshold of 0.2 the message reads "below 20%".
        if (isBatteryLow(intent)) {
            if ((modes & 4) > 0) {
                DateFormat formatter =
                        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                suspendFor(6);
                if (TappedApp.isForeground) {
                    suspendTitle = String.format("Tracking was suspended at %s.", formatter.format(new Date()));
                    String message = String.format(
                            "Battery level is below %.0f%%. To set the minimum battery level for tracking go to Settings.",
                            batteryThreshold * 100);
                    TappedApp.showMessageDialog(suspendTitle, message, "OK", null, null, null);
                } else {
                    suspendTitle = "Tracking is suspended. Tap to resume.";
                    String message = String.format("Battery level is below %.0f%%.", batteryThreshold * 100);
                    TappedApp.showNotification(1, "Tracking Suspended",
                            suspendTitle, message, null);
                }
            }
        }
    }

    /** Saves the current track. */
    public final void saveTrack() {
        // A null or empty track writes nothing. The track is written as a plist, passed to the
        // data store if it is active and added to the log manager, but it is not cleared here.
        if (track != null && track.size() > 0) {
            String name = TrackLogManager.formatLogName(trackStart);
            ConfigLoader.writePlist(name, track);
            LogRecorder ds = TappedApp.dataStore;
            if (ds.active) ds.onData(track, name);
            TrackLogManager.INSTANCE.addLog(track, trackStart);
        }
    }

    /**
     * The listener is kept in singleFixListener, and -1 marks the request as a single fix if
     * permission has to be asked for. The spinner shows only when GPS is ready and the request has
     * been made.
     */
    public void requestSingleFix(LocationListener listener) {
        singleFixListener = listener;
        if (ensureGps(-1)) {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
            TappedApp.showSpinner("Finding Location\u2026");
        }
    }

    public final boolean isBatteryLow(Intent intent) {
        boolean isLow = false;
        // registerReceiver with a null receiver returns the last sticky battery broadcast without
        // registering anything.
        if (intent == null) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            intent = TappedApp.appContext.registerReceiver(null, ifilter);
        }
        if (intent != null) {
            // A plugged-in device never counts as low. For example, level 15 with scale 100 gives
            // 0.15, which is low for a 0.2 threshold. A missing scale of 0 gives an infinite or
            // NaN ratio, so the comparison is false.
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0) {
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                float level = (float)intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / scale;
                isLow = level < batteryThreshold;
            }
        }
        return isLow;
    }

    /**
     * Makes sure a user has GPS enabled.
     * @param nextMode the requested mode bits, or -1 for a single fix
     * @return {@code true} if ready to use GPS (with required permission)
     */
    public final boolean ensureGps(int nextMode) {
        // Returns true only when GPS hardware exists, permission is granted and the GPS provider
        // is on. On every false path the caller has to try again later, for example after the user
        // answers the permission request or the settings dialog.
        if (!TappedApp.hasGps) {
            TappedApp.showAlertDialog(0,
                    "Location not Available", "This device does not support GPS");
            return false;
        }
        int perm = ContextCompat.checkSelfPermission(TappedApp.appContext, ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // Saved before asking, so the requested mode survives the permission prompt.
            pendingMode = nextMode;
            if (!TappedApp.currentActivity.ensurePermission(ACCESS_FINE_LOCATION))
                return false;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(TappedApp.currentActivity);
        builder.setIcon(R.drawable.ic_dialog_alert)
                .setTitle("GPS services are not enabled")
                .setMessage("GPS must be enabled before you can locate yourself or track your runs.")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Go to GPS Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                TappedApp.currentActivity.startActivity(intent);
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        builder.create().show();
        return false;
    }

    /** Resumes suspended modes unless the battery is still low or a message dialog is showing. */
    public void restoreGps() {
        // All three checks must pass. pendingModes is cleared only if setModes left some mode on,
        // so a failed attempt, such as one refused by ensureGps, keeps them for the next try.
        if (pendingModes > 0) {
            if (!isBatteryLow(null)) {
                if (!MessageDialogController.dialogVisible) {
                    setModes(pendingModes);
                    if (modes > 0) pendingModes = 0;
                }
            }
        }
    }

    public void resetTrack(JsonArray track) {
            // Drops the current track and restarts trackStart. The next setModes that turns on bit
            // 4 then creates a fresh JsonArray.
            this.track = null;
            trackStart = new Date();
    }

    /**
     * Changes run tracking status. Handles misc listeners and location logging.
     * Bit 4 is track logging; when 0x10 is set the other given bits are cleared instead of set.
     *
     * @param newModes a bitmask of the modes to change
     */
    public void setModes(int newModes) {
        // Does nothing unless newModes is positive. For example, setModes(0x14) saves the track
        // and clears bit 4, and setModes(5) sets bits 1 and 4, starting the service if no mode was
        // on.
        int oldModes;
        if (newModes > 0) {
            oldModes = modes;
            if ((newModes & 0x10) != 0) {
                newModes &= ~0x10;
                // Turning logging off always saves the track first, whether a user stopped it or
                // it was suspended.
                if ((newModes & 4) != 0) {
                    // user is turning off tracking
                    saveTrack();
                    // suspendFor puts bit 4 into pendingModes before calling here, so
                    // runLogEnabled stays true for a suspension and becomes false for a plain
                    // stop.
                    boolean save = (pendingModes & 4) != 0;
                    AppPrefs.putBoolean("runLogEnabled", save);
                    currentLift = null;
                }
                modes &= ~newModes;
                // The service, the compass listener and both timers stop only once no mode at all
                // remains on.
                if (modes == 0) {
                    Intent intent = new Intent(TappedApp.appContext, LocationService.class);
                    TappedApp.appContext.stopService(intent);
                    if (sensorRegistered) sensorManager.unregisterListener(this);
                    scheduleTimers(0);
                }
            } else {
                boolean perm = ensureGps(newModes);
                // Modes already on are turned off first, which stops the service, the compass and
                // the timers. Returns before the map listener and the logging broadcast are
                // notified of the requested modes.
                if (!perm) {
                    if (modes != 0) setModes(modes | 0x10);
                    modes = 0;
                    return;
                }
                // On the first mode turned on, lastLocation is cleared so updateMap waits for a
                // new fix. The service is started and the orientation sensor registered.
                if (modes == 0) {
                    long lastTime = new Date().getTime();
                    lastLocation = null;
                    Intent intent = new Intent(TappedApp.appContext, LocationService.class);
                    TappedApp.appContext.startService(intent);
                    Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                    sensorRegistered = sensorManager.registerListener(this,
                            compass, SensorManager.SENSOR_DELAY_UI);
                }
                modes |= newModes;
                // Each request that includes bit 1 restarts the 30 s timeout, and the timeout
                // clears only bit 1.
                if ((newModes & 1) != 0) {
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, 30 * 1000);
                }
                if ((newModes & 4) != 0) {
                    // An existing track, for example one kept through a suspension, is continued
                    // rather than replaced.
                    if (track == null) {
                        track = new JsonArray(50);
                        trackStart = new Date();
                    }
                }
                updateMap();

                // Checking the battery right after turning modes on may suspend logging again at
                // once.
                onBatteryChanged(null);
            }
            // Runs after either branch. XOR against the snapshot in oldModes detects a change in
            // bit 4, and the block sends one broadcast and one analytics event per change.
            if (((oldModes ^ modes) & 4) != 0) { // logging changed
                if ((modes & 4) != 0) {
                    // For example, pref_suspend index 1 gives 600 s, which shows as "10 min" and
                    // arms 600 s timers. Index 4 gives 0, which shows the other text and arms no
                    // timer.
                    int suspendDelay = SUSPEND_DELAYS[AppPrefs.getIntFromString("pref_suspend")];
                    int s = suspendDelay / 60;
                    TappedApp.showMessageDialog("Tracking is Active",
                            suspendDelay > 0
                                    ? String.format("The app is recording your position continuously.\n\n" +
                                    "Tracking will be suspended if you are stationary for more than " +
                                    "%d min.\n\nSee \"Important Tips on Tracking.\"", s) :
                                    "The app is recording your position continuously.\n\n" +
                                    "Be sure to turn off tracking when you are finished." +
                                    "\n\nSee \"Important Tips on Tracking.\"",
                            "OK", null, null, null);
                    // Marks where this logging session's points begin, for the lift confidence in
                    // onLocationChanged.
                    lastPointCount = track.size();
                    AppPrefs.putBoolean("runLogEnabled", true);
                    scheduleTimers(suspendDelay);
                }
                TappedApp.broadcastAction(ACTION_LOGGING_CHANGED);
                TappedApp.logAnalyticsEvents("Tracks", "Logging",
                        (modes & 4) != 0 ? "On" : "Off");
            }
            // The map listener is told even when the modes did not change.
            if (mapListener != null) mapListener.runModeChanged(this.modes, oldModes);
        }
    }

    /**
     * A delay of 0 cancels both timers. suspendTimer is kept if it already exists and the point is
     * still outside the map; otherwise it is cancelled. stationaryTimer is always recreated, so
     * its countdown starts over on each call.
     */
    public final void scheduleTimers(int delay) {
        final int ms = delay * 1000;
        if (delay > 0 && lastPoint != null && (lastPoint.x == 0 || lastPoint.y == 0)) {
            if (suspendTimer == null) {
                suspendTimer = new Timer();
                suspendTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's own thread. suspendIfStationary hands the
                        // user-facing work to the main-thread handler.
                        suspendIfStationary(LocationTracker.this, suspendTimer, ms);
                    } }, ms, ms);
            }
        } else if (suspendTimer != null) {
            suspendTimer.cancel();
            suspendTimer = null;
        }
        if (stationaryTimer != null) {
            stationaryTimer.cancel();
            stationaryTimer = null;
        }
        // The stationary count starts again from 0 on every reschedule.
        stationaryMillis = 0;
        if (delay > 0) {
            // While waiting at a lift, the wait before suspending is 30 minutes.
            final int period = currentLift != null ? 30 * 60 * 1000 : ms;
            stationaryTimer = new Timer();
            stationaryTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    suspendIfStationary(LocationTracker.this, stationaryTimer, period);
                } }, period, period);
        }
    }

    /**
     * Does nothing unless logging is on and ms is positive. The timer is compared by identity to
     * tell the stationary case from the outside-map case.
     */
    public static void suspendIfStationary(LocationTracker tr, Timer timer, int ms) {
        if ((tr.modes & 4) > 0) {
            if (ms > 0) {
                DateFormat formatter =
                        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
                // Closes any message dialog that is showing before the suspend dialog or
                // notification replaces it.
                TappedApp.broadcastAction(MessageDialogController.dismissAction);
                tr.suspendTitle = String.format("Tracking was suspended at %s.", formatter.format(new Date()));
                if (timer == tr.stationaryTimer) {
                    // accumulated in minutes
                    tr.stationaryMillis +=  ms / 60000.0;
                    tr.suspendMessage = String.format("You had not moved in %d min", tr.stationaryMillis);
                } else {
                    tr.suspendMessage = TappedApp.appContext.getString(TappedApp.userSession.isSummer ?
                            R.string.summerOutsideMapArea : R.string.outsideMapArea);
                }
                // Posted to the main looper because this runs on a Timer thread. Both runnables
                // call suspendFor(6).
                tr.handler.post(TappedApp.isForeground ? tr.resumeRunnable : tr.suspendRunnable);
            }
        }
    }

    public void suspendFor(int suspendMode) {
        // Only bits 2 and 4 can be suspended, and only those that are on. For example, with modes
        // 5, suspendFor(6) suspends bit 4 alone. pendingModes collects the bits across calls.
        suspendMode = suspendMode & (modes & 6);
        if (suspendMode != 0) {
            pendingModes |= suspendMode;
            setModes(suspendMode | 0x10);
        }
    }

    public final void updateMap() {
        // Needs a listener, a fix and bit 1 or 2.
        if (mapListener != null && lastLocation != null) {
            if ((modes & 3) > 0) {
                // When the map shown differs from the fix's map, lastPosition is projected onto
                // the map shown. That point is used only if both its coordinates are nonzero;
                // otherwise the code falls back to the fix's own point and map index.
                if (mapIndex != mapListener.mapIndex()) {
                    PointF p = TappedApp.userSession.pointFor(lastPosition, mapListener.mapIndex());
                    if (p.x != 0 && p.y != 0) {
                        mapListener.newPoint(p, mapListener.mapIndex(), lastLocation);
                        return;
                    }
                }
                mapListener.newPoint(lastPoint, mapIndex, lastLocation);
            }
        }
    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Only fixes with an accuracy under 30 are used. Every fix, however, reaches the
        // scheduleTimers call at the end.
        if (location.getAccuracy() < 30) {
            Coordinate input = new Coordinate(location);
            MapPosition pos = TappedApp.userSession.locate(input);
            lastLocation = location;
            if (GlympseManager.instance != null && GlympseManager.instance.session instanceof AppImpl) ((AppImpl) GlympseManager.instance.session).track(location);
            mapIndex = pos.mapIndex;
            lastPoint = pos.point;
            // A fix with x or y not above 0 is outside the map. It is not logged and does not
            // change lastPosition, but the map is still updated.
            if (lastPoint.x > 0 && lastPoint.y > 0) {
                if ((modes & 4) > 0 && track != null) {
                    // A fix at exactly the last accepted coordinates replaces the previous entry,
                    // so a place keeps one point, carrying the latest time.
                    if (location.getLongitude() == lastPosition.longitude &&
                            location.getLatitude() == lastPosition.latitude && track.size() > 0) {
                        int last = track.size()-1;
                        track.items.remove(last);
                    }
                    try {
                        if (track.size() > 0) {
                            int i = track.size()-1;
                            // Each add is followed by a read of trail.time, which is compared with
                            // the fix time in TimeValue units.
                            trail.add((GeoValue)track.get(i));
                            // A dwell starts when more than 10 units have passed since the
                            // previous point, no lift is current, and a base lift is nearest.
                            if (TimeValue.toTimeValue(location.getTime()) - trail.time > 10 && currentLift == null) {
                                JsonObject newLift = LiftStatus.getInstance().nearestBaseLift(
                                        location.getLongitude(), location.getLatitude());
                                if (newLift != null) {
                                    // walk back while consecutive points are at least 10 s apart
                                    double dw = trail.time;
                                    // Walks back while gaps stay at least 10. For example, points
                                    // at 100, 115, 130 and 145 give dw = 100 and i = -1.
                                    while (--i >= 0) {
                                        trail.add((GeoValue) track.get(i));
                                        double d1 = trail.time;
                                        if (dw - d1 < 10)
                                            break;
                                        dw = d1;
                                    }
                                    currentLift = new JsonObject();
                                    currentLift.put("lift_id", newLift);
                                    currentLift.put("dwellEnter", new DataNumber(dw));
                                    // Confidence is 50 when the walk reached points before this
                                    // session, including the case where it ran off the start (i =
                                    // -1). Otherwise it is 100.
                                    currentLift.put("confidence", new DataNumber(i < lastPointCount ? 50 : 100));
                                    lastAltitude = location.getAltitude();
                                }
                            } else if (currentLift != null) {
                                JsonObject entry = LiftStatus.getInstance().nearestBaseLift(
                                        location.getLongitude(), location.getLatitude());
                                if (entry != null) {
                                    // Compared by reference. A different nearest base lift
                                    // replaces lift_id and resets the altitude baseline.
                                    if (entry != currentLift.map.get("lift_id")) {
                                        currentLift.put("lift_id", entry);
                                        lastAltitude = location.getAltitude();
                                    }
                                } else if (location.getAltitude() < lastAltitude - 10) {
                                    currentLift = null;
                                } else if (location.getAltitude() > lastAltitude
                                        && LiftStatus.getInstance().liftAt(
                                            location.getLongitude(), location.getLatitude()) != null) {
                                    // Rising while near a lift and away from any base lift records
                                    // the exit time. The dwell is reported only if the lift
                                    // feature is on, and the lift is cleared either way.
                                    currentLift.put("time_of_exit",
                                            new DataNumber(TimeValue.toTimeValue(location.getTime())));
                                    if (TappedApp.hasLiftFeature)
                                        DwellApiClient.INSTANCE.reportDwell(currentLift);
                                    currentLift = null;
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    track.items.add(new Trail(location));
                    // Every 25th point (25, 50, ...) hands the growing track to the log manager.
                    if (track.size() % 25 == 0) {
                        TrackLogManager.INSTANCE.addLog(track, trackStart);
                    }
                }
                lastPosition = input;
            }
            updateMap();
        }
        // Since this runs for every fix, accurate or not, the stationary timer only fires when no
        // fix at all arrives for the whole delay.
        scheduleTimers(SUSPEND_DELAYS[AppPrefs.getIntFromString("pref_suspend")]);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mapListener != null && event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float heading = event.values[0];
            // Adjusts the heading for screen rotation: 90 adds 90, 180 adds 180 and 270 subtracts
            // 90. The result is not wrapped into 0–360.
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    heading += 90;
                    break;
                case Surface.ROTATION_180: heading += 180; break;
                case Surface.ROTATION_270: heading -= 90; break;
            }
            mapListener.newHeading(heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * 31 is 0x10 | 15, which clears bits 1, 2, 4 and 8. If logging was on, the track is saved
     * first.
     */
    @Override
    public void onProviderDisabled(String s) {
        // if GPS off
        if (s.equals("gps")) setModes(31);
    }

    @Override
    public void onProviderEnabled(String s) { // ignore
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { // ignore
    }
}
