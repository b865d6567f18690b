/*
 * Keeps one geofence around the latitude and longitude read from the user session config,
 * registers it with Play services so transitions reach RegionReceiver, and schedules an hourly
 * RTLocationWorker job. The constructor builds the geofencing request and broadcast PendingIntent,
 * cancels older enqueued worker jobs, then enqueues the periodic job. The static flags
 * backgroundRegistered and registrationPending are shared by registerBackgroundGeofence, its task
 * callbacks, updateLocationTracking and the receiver. Foreground location updates are only started
 * or stopped while no background geofence is registered, and geofence enter and exit events switch
 * local push on or off.
 */
package com.welriria.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.welriria.POWDERHORN.R;
import com.welriria.core.RTLocationWorker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class RegionManager {

    /**
     * Stays -1 until the receiver sees an enter or exit on the base region, then holds that
     * transition code.
     */
    public static int lastBaseTransition = -1;
    /**
     * Set true only by the addGeofences success callback; cleared on failure, on missing
     * background permission, or when the receiver gets an error event. While true,
     * updateLocationTracking does nothing.
     */
    public static boolean backgroundRegistered;
    /**
     * True from the addGeofences call until either task callback runs, so repeated calls cannot
     * queue a second registration.
     */
    public static boolean registrationPending;

    /**
     * Filled on the first getInstance call and reused afterwards.
     */
    public static RegionManager instance;

    public final GeofencingClient geofencingClient;
    public final GeofencingRequest geofencingRequest;
    public final PendingIntent geofencePendingIntent;

    /**
     * Written by locationListener on the looper passed to requestLocationUpdates; becomes null
     * when a result carries no locations.
     */
    public Location lastLocation;

    public final FusedLocationProviderClient locationClient;
    public final LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                // Keep the most recent location of the result
                int count = locationResult.getLocations().size();
                // A result with three locations keeps index 2; an empty result overwrites any
                // earlier value with null.
                RegionManager.this.lastLocation = count == 0 ? null : locationResult.getLocations().get(count - 1);
            }
        }
    };

    public RegionManager() {
        // Double.parseDouble throws on a missing or non-numeric config value, so construction
        // fails before any geofence or work is set up.
        double longitude = Double.parseDouble(TappedApp.userSession.config.getString("longitude"));
        double latitude = Double.parseDouble(TappedApp.userSession.config.getString("latitude"));
        float radius;
        Geofence localRegion;
        ArrayList<Geofence> geofenceList = new ArrayList<>();

        // Init Geofence config objects
        radius = TappedApp.appContext.getResources().getInteger(R.integer.localPushRadius);
        Api<Api.ApiOptions.NoOptions> locationApi = LocationServices.API;
        this.geofencingClient = new GeofencingClient(TappedApp.appContext);
        Geofence.Builder localBuilder = new Geofence.Builder();
        localBuilder.setRequestId("localRegion");
        localBuilder.setCircularRegion(latitude, longitude, radius);
        localBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        // Allows up to 3600000 ms, one hour, between a transition and its delivery.
        localBuilder.setNotificationResponsiveness(3600000);
        // Transitions: enter | exit
        localBuilder.setTransitionTypes(3);
        localRegion = localBuilder.build();
        // The base region is built but not added to the request
        Geofence.Builder baseBuilder = new Geofence.Builder();
        baseBuilder.setRequestId("baseRegion");
        baseBuilder.setCircularRegion(latitude, longitude, 200.0F);
        baseBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        // Allows up to 1800000 ms, thirty minutes, of delivery delay for this region.
        baseBuilder.setNotificationResponsiveness(1800000);
        baseBuilder.setTransitionTypes(3);
        baseBuilder.build();
        // Only the local region goes into the list, so the request holds a single geofence.
        geofenceList.add(localRegion);
        geofencingRequest = new GeofencingRequest.Builder().setInitialTrigger(3).addGeofences(geofenceList).build();
        Intent intent = new Intent(TappedApp.appContext, RegionReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every construction resolve to the same
        // broadcast PendingIntent rather than adding a new one.
        geofencePendingIntent = PendingIntent.getBroadcast(TappedApp.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Check for existing foreground location check and cancel it
        List<WorkInfo.State> states = Collections.singletonList(WorkInfo.State.ENQUEUED);
        WorkQuery.Builder workQueryBuilder = WorkQuery.Builder.fromStates(states);
        WorkQuery workQuery = workQueryBuilder.build();
        WorkManager workManager = WorkManager.getInstance(TappedApp.appContext);
        Objects.requireNonNull(workManager);
        com.google.common.util.concurrent.ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfos(workQuery);
        try {
            // future.get() blocks the calling thread until WorkManager answers; any exception is
            // printed and construction carries on to the enqueue step.
            for(WorkInfo info : future.get()) {
                Set<String> tags = info.getTags();
                // Cancels worker jobs tagged with the worker class name that lack "requestTag", so
                // the job enqueued below under "foregroundLocation" is spared.
                if(tags.contains(RTLocationWorker.class.getName()) && !tags.contains("requestTag")) {
                    WorkManager cancelManager = WorkManager.getInstance(TappedApp.appContext);
                    UUID workId = info.getId();
                    Objects.requireNonNull(cancelManager);
                    cancelManager.cancelWorkById(workId);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        locationClient = new FusedLocationProviderClient(TappedApp.appContext);
        // Init foreground location check
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiresCharging(false);
        Constraints constraints = constraintsBuilder.build();
        // Runs RTLocationWorker every hour; the constraints add no requirement because charging is
        // explicitly not required.
        PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(RTLocationWorker.class, 1L, TimeUnit.HOURS);
        workRequestBuilder.setConstraints(constraints);
        workRequestBuilder.addTag("requestTag");
        PeriodicWorkRequest locationWorkRequest = workRequestBuilder.build();
        WorkManager enqueueManager = WorkManager.getInstance(TappedApp.appContext);
        Objects.requireNonNull(enqueueManager);
        ExistingPeriodicWorkPolicy keepPolicy = ExistingPeriodicWorkPolicy.KEEP;
        // With KEEP, an existing "foregroundLocation" job stays and this request is dropped, so
        // rebuilding the manager does not restart the hourly schedule.
        enqueueManager.enqueueUniquePeriodicWork("foregroundLocation", keepPolicy, locationWorkRequest);
        Log.d("RTRegionManager", "Configured Regions");

    }

    /**
     * The first call runs the whole constructor, including the blocking WorkManager query.
     */
    public static RegionManager getInstance() {
        if(instance == null) {
            instance = new RegionManager();

        }
        return instance;
    }

    /**
     * Does nothing when the background geofence is registered or fine location permission is
     * missing; true starts updates into locationListener, false removes them.
     */
    public void updateLocationTracking(boolean enable) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(TappedApp.appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if(!backgroundRegistered && fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            if(enable) {
                // A default request, set to wait for an accurate fix before the first delivery.
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setWaitForAccurateLocation(true);
                Looper looper = Looper.getMainLooper();
                Objects.requireNonNull(locationClient);
                // Falls back to the current thread's looper, which must exist or checkState
                // throws.
                if (looper == null) {
                    Preconditions.checkState(Looper.myLooper() != null,
                            "Can't create handler inside thread that has not called Looper.prepare()");
                    looper = Looper.myLooper();
                }
                Preconditions.checkNotNull(locationListener, "Listener must not be null");
                Preconditions.checkNotNull(looper, "Looper must not be null");
                locationClient.requestLocationUpdates(locationRequest, locationListener, looper);
            } else {
                locationClient.removeLocationUpdates(locationListener);
            }
        }
    }

    /**
     * Acts only on Android Q and later; on older versions nothing is registered and the flags are
     * left unchanged.
     */
    public void registerBackgroundGeofence() {
        boolean backgroundLocationPermission;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationPermission = ContextCompat.checkSelfPermission(TappedApp.appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(backgroundLocationPermission) {
                // Skips the call when registration already succeeded or a request is still in
                // flight.
                if(!backgroundRegistered && !registrationPending) {
                    Task<Void> task = geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent);
                    OnSuccessListener<Void> successListener = new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            RegionManager.backgroundRegistered = true;
                            RegionManager.registrationPending = false;
                            Log.d("RTRegionManager", "success");
                        }
                    };
                    Objects.requireNonNull(task);
                    Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                    // Both callbacks run through the main thread executor, so the static flags are
                    // changed there.
                    task.addOnSuccessListener(mainExecutor, successListener);
                    task.addOnFailureListener(mainExecutor, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            RegionManager.backgroundRegistered = false;
                            RegionManager.registrationPending = false;
                            Log.d("RTRegionManager",e.toString());
                        }
                    });
                    // Set after the listeners are attached; a callback posted to the main thread
                    // cannot clear it before this line runs when the method is called on that
                    // thread.
                    registrationPending = true;
                }
            } else {
                // Without background permission the geofence is treated as unregistered, which
                // lets updateLocationTracking act again.
                RegionManager.backgroundRegistered = false;
            }
        }
    }

    /**
     * Broadcast target of geofencePendingIntent; it reads each delivered geofencing event and
     * updates push and region state.
     */
    public static class RegionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            GeofencingEvent event = null;
            if (intent != null) {
                event = GeofencingEvent.fromIntent(intent);
            }
            // Any error code other than -1 clears backgroundRegistered, so the next
            // registerBackgroundGeofence call adds the geofence again.
            if(event.getErrorCode() != -1) {
                RegionManager.backgroundRegistered = false;
                return;
            }
            int transition = event.getGeofenceTransition();
            // Transitions other than enter and exit are ignored.
            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                for(Geofence geofence : event.getTriggeringGeofences()) {
                    if(geofence.getRequestId().equals("localRegion")) {
                        // Entering the local region enables local push; exiting disables it.
                        PushWooshManager.getInstance().setLocalPushEnabled(transition == Geofence.GEOFENCE_TRANSITION_ENTER);
                    } else if(geofence.getRequestId().equals("baseRegion")) {
                        // Records the base region transition only when it differs from the last
                        // one stored.
                        if(RegionManager.lastBaseTransition != transition) {
                            RegionManager.lastBaseTransition = transition;
                        }
                    }

                }
            }
        }
    }

}
