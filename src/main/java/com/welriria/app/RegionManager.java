package com.welriria.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import c.b0.c_2;
import c.b0.p;
import c.b0.s;
import c.b0.u;
import c.b0.v;
import c.b0.y.g_2;
import c.b0.y.l;
import c.b0.y.t.u.b_2;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.welriria.POWDERHORN.R;
import com.welriria.core.RTLocationWorker;

import app.config.x1;
import d.d.b.b.d.m.a_2;
import d.d.b.b.d.m.l.g0;
import d.d.b.b.d.m.l.h0;
import d.d.b.b.d.m.l.j0;
import d.d.b.b.d.m.l.j_2;
import d.d.b.b.d.m.l.k0;
import d.d.b.b.d.m.l.m0;
import d.d.b.b.d.m.l.r;
import d.d.b.b.d.m.l.w0;
import d.d.b.b.g.j.t;
import d.d.b.b.g.j.x;
import d.d.b.b.h.d_2;
import d.d.b.b.h.e_2;
import d.d.b.b.h.f_2;
import d.d.b.b.h.h_2;
import d.d.b.b.h.i_2;
import d.d.b.b.h.k_2;
import d.d.b.b.h.m;
import d.d.b.b.h.n;
import d.d.b.b.l.d0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one geofence registration and one periodic location work item per process. The static
 * flags are shared by the manager and RegionReceiver, which runs without an instance.
 */
public class RegionManager {

    /**
     * Stays -1 until a baseRegion enter (1) or exit (2) event arrives, and then holds the last of
     * those two values.
     */
    public static int lastBaseTransition = -1;
    /**
     * Set true only by the success listener in registerBackgroundGeofence. It is cleared on
     * failure, on denied background permission, and on any error event in RegionReceiver.
     */
    public static boolean backgroundRegistered;
    /**
     * Stops a second registration from starting while one is still in flight. Either task listener
     * clears it.
     */
    public static boolean registrationPending;

    public static RegionManager instance;

    public final f_2 geofencingClient;
    public final h_2 geofencingRequest;
    public final PendingIntent geofencePendingIntent;

    public Location lastLocation;

    public final d_2 locationClient;
    public final i_2 locationListener = new i_2() {
        @Override
        public void a(LocationResult locationResult) {
            if (locationResult != null) {
                // Keep the most recent location of the result
                int count = locationResult.b.size();
                // An empty result clears lastLocation to null rather than keeping an older fix. A
                // null result leaves it unchanged.
                RegionManager.this.lastLocation = count == 0 ? null : locationResult.b.get(count - 1);
            }
        }
    };

    public RegionManager() {
        // Both config values must parse as doubles. Otherwise the constructor throws and
        // getInstance leaves instance null.
        double longitude = Double.parseDouble(TappedApp.userSession.config.get("longitude"));
        double latitude = Double.parseDouble(TappedApp.userSession.config.get("latitude"));
        float radius;
        e_2 localRegion;
        ArrayList<x> geofenceList = new ArrayList<>();

        // Init Geofence config objects
        radius = TappedApp.appContext.getResources().getInteger(R.integer.localPushRadius);
        a_2<a_2.d_2.c_2> locationApi = k_2.a;
        this.geofencingClient = new f_2(TappedApp.appContext);
        e_2.a_2 localBuilder = new e_2.a_2();
        x1.v("localRegion", "Request ID can't be set to null");
        localBuilder.a = "localRegion";
        localBuilder.b(latitude, longitude, radius);
        localBuilder.c(-1L);
        localBuilder.h = 3600000;
        // Transitions: enter | exit
        localBuilder.b = 3;
        localRegion = localBuilder.a();
        // The base region is built but not added to the request
        e_2.a_2 baseBuilder = new e_2.a_2();
        x1.v("baseRegion", "Request ID can't be set to null");
        baseBuilder.a = "baseRegion";
        baseBuilder.b(latitude, longitude, 200.0F);
        baseBuilder.c(-1L);
        baseBuilder.h = 1800000;
        baseBuilder.b = 3;
        baseBuilder.a();
        x1.v(localRegion, "geofence can't be null.");
        x1.p(true, "Geofence must be created using Geofence.Builder.");
        geofenceList.add((x) localRegion);
        x1.p(!geofenceList.isEmpty(), "No geofence has been added to this request.");
        // Only localRegion is in this list, so these are the only geofences this request
        // registers.
        geofencingRequest = new h_2(geofenceList, 3, "", null);
        Intent intent = new Intent(TappedApp.appContext, RegionReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time the
        // constructor runs, so registrations all target one receiver intent.
        geofencePendingIntent = PendingIntent.getBroadcast(TappedApp.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Check for existing foreground location check and cancel it
        List<s.a_2> states = Collections.singletonList(s.a_2.ENQUEUED);
        u.a_2 workQueryBuilder = new u.a_2();
        workQueryBuilder.d.addAll(states);
        if (workQueryBuilder.a.isEmpty() && workQueryBuilder.b.isEmpty() && workQueryBuilder.c.isEmpty() && workQueryBuilder.d.isEmpty()) {
            throw new IllegalArgumentException("Must specify ids, uniqueNames, tags or states when building a WorkQuery");
        }
        u workQuery = new u(workQueryBuilder);
        l workManager = l.e(TappedApp.appContext);
        Objects.requireNonNull(workManager);
        c.b0.y.t.l workInfoRunnable = new c.b0.y.t.k_2(workManager, workQuery);
        ((b_2) workManager.h).a.execute(workInfoRunnable);
        c.b0.y.t.t.a_2 future = workInfoRunnable.a;
        try {
            // get() blocks the constructor until the query completes. Any failure is only printed,
            // and setup continues to the enqueue below.
            for(s info : (List<s>) future.get()) {
                Set<String> tags = info.d_4;
                // Work enqueued by this class carries "requestTag", so this cancels only
                // RTLocationWorker work that was not enqueued here.
                if(tags.contains(RTLocationWorker.class.getName()) && !tags.contains("requestTag")) {
                    l cancelManager = l.e(TappedApp.appContext);
                    UUID workId = info.a;
                    Objects.requireNonNull(cancelManager);
                    c.b0.y.t.a_2 cancelRunnable = new c.b0.y.t.a_2(cancelManager, workId);
                    ((b_2) cancelManager.h).a.execute(cancelRunnable);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        locationClient = new d_2(TappedApp.appContext);
        // Init foreground location check
        c_2.a_2 constraintsBuilder = new c_2.a_2();
        constraintsBuilder.a = false;
        c_2 constraints = new c_2(constraintsBuilder);
        // Repeats every hour under the constraints built above.
        v.a_2 workRequestBuilder = new p.a_2(RTLocationWorker.class, 1L, TimeUnit.HOURS);
        workRequestBuilder.c_4.l_2 = constraints;
        workRequestBuilder.d.add("requestTag");
        p locationWorkRequest = (p) workRequestBuilder.a();
        l enqueueManager = l.e(TappedApp.appContext);
        Objects.requireNonNull(enqueueManager);
        c.b0.f_2 keepPolicy = c.b0.f_2.KEEP;
        // KEEP with the unique name "foregroundLocation" drops this request when that work already
        // exists, so rebuilding the manager does not restart the period.
        new g_2(enqueueManager, "foregroundLocation", keepPolicy, Collections.singletonList(locationWorkRequest), null).a();
        Log.d("RTRegionManager", "Configured Regions");

    }

    /**
     * Created on the first call. Later calls return the same object and skip the constructor's
     * work query and enqueue.
     */
    public static RegionManager getInstance() {
        if(instance == null) {
            instance = new RegionManager();

        }
        return instance;
    }

    /**
     * Does nothing while the background geofence is registered or fine location is not granted.
     * With enable false it removes locationListener instead of adding it.
     */
    public void updateLocationTracking(boolean enable) {
        int fineLocationPermission = c.h.c.a_2.a(TappedApp.appContext, Manifest.permission.ACCESS_FINE_LOCATION);
        if(!backgroundRegistered && fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
            if(enable) {
                d_2 client = locationClient;
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.i = true;
                i_2 listener = locationListener;
                // Location results are delivered through the main looper, so the fallback to the
                // current thread's looper below is not taken.
                Looper looper = Looper.getMainLooper();
                Objects.requireNonNull(client);
                t requestInternal = new t(locationRequest, t.a, null, false, false, false, null, false, false, null, Long.MAX_VALUE);
                if (looper == null) {
                    x1.y(Looper.myLooper() != null,
                            "Can't create handler inside thread that has not called Looper.prepare()");
                    looper = Looper.myLooper();
                }
                String listenerType = i_2.class.getSimpleName();
                x1.v(listener, "Listener must not be null");
                x1.v(looper, "Looper must not be null");
                x1.v(listenerType, "Listener type must not be null");
                j_2 listenerHolder = new j_2<>(looper, listener, listenerType);
                n unregisterCall = new n(client, listenerHolder);
                m registerCall = new m(client, unregisterCall, listener, null, requestInternal, listenerHolder);
                // Build the listener registration and post it to the API manager
                d.d.b.b.d.m.l.n registrationBuilder = new d.d.b.b.d.m.l.n<>(null);
                registrationBuilder.a = registerCall;
                registrationBuilder.b = unregisterCall;
                registrationBuilder.c = listenerHolder;
                registrationBuilder.d = 2436;
                x1.p(true, "Must set register function");
                x1.p(registrationBuilder.b != null, "Must set unregister function");
                x1.p(registrationBuilder.c != null, "Must set holder");
                j_2.a_2 listenerKey = registrationBuilder.c.c;
                x1.v(listenerKey, "Key must not be null");
                j_2 holder = registrationBuilder.c;
                int methodKey = registrationBuilder.d;
                k0 registerMethod = new k0(registrationBuilder, holder, null, true, methodKey);
                m0 unregisterMethod = new m0(registrationBuilder, listenerKey);
                Runnable onConnectionSuspended = j0.a;
                x1.v(holder.c, "Listener has already been released.");
                x1.v(listenerKey, "Listener has already been released.");
                d.d.b.b.d.m.l.g_2 apiManager = client.j;
                Objects.requireNonNull(apiManager);
                d.d.b.b.l.j_2<Void> taskSource = new d.d.b.b.l.j_2<>();
                apiManager.c(taskSource, methodKey, client);
                w0 registrationCall = new w0(new h0(registerMethod, unregisterMethod, onConnectionSuspended), taskSource);
                Handler handler = apiManager.r;
                handler.sendMessage(handler.obtainMessage(8, new g0(registrationCall, apiManager.m.get(), client)));
            } else {
                locationClient.e(locationListener);
            }
        }
    }

    /**
     * Acts only on API 29 and above. Below that, the flags are left as they are.
     */
    public void registerBackgroundGeofence() {
        boolean backgroundLocationPermission;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundLocationPermission = c.h.c.a_2.a(TappedApp.appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(backgroundLocationPermission) {
                // registrationPending is set right after the listeners are attached, so repeated
                // calls before a result do not queue duplicate registrations.
                if(!backgroundRegistered && !registrationPending) {
                    d.d.b.b.d.m.c_2 client = this.geofencingClient;
                    h_2 request = geofencingRequest;
                    PendingIntent pendingIntent = geofencePendingIntent;
                    String attributionTag = client.b;
                    // Copies the request so that it carries the client's attribution tag.
                    h_2 taggedRequest = new h_2(request.a, request.b, request.c, attributionTag);
                    r.a_2 callBuilder = r.a();
                    callBuilder.a = new d.d.b.b.h.r(taggedRequest, pendingIntent);
                    callBuilder.d_4 = 2424;
                    d.d.b.b.l.i_2 task = client.c(1, callBuilder.a());
                    d.d.b.b.l.f_2<Void> successListener = new d.d.b.b.l.f_2<Void>() {
                        @Override
                        public void a(Void unused) {
                            RegionManager.backgroundRegistered = true;
                            RegionManager.registrationPending = false;
                            Log.d("RTRegionManager", "success");
                        }
                    };
                    d0 taskImpl = (d0) task;
                    Objects.requireNonNull(taskImpl);
                    Executor mainExecutor = d.d.b.b.l.k_2.a;
                    taskImpl.d(mainExecutor, successListener);
                    taskImpl.c(mainExecutor, new d.d.b.b.l.e_2() {
                        @Override
                        public void b(Exception e) {
                            RegionManager.backgroundRegistered = false;
                            RegionManager.registrationPending = false;
                            Log.d("RTRegionManager",e.toString());
                        }
                    });
                    registrationPending = true;
                }
            } else {
                // Clearing the flag lets a later call register again once the permission is
                // granted.
                RegionManager.backgroundRegistered = false;
            }
        }
    }

    public static class RegionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            ArrayList<e_2> geofences = null;
            d.d.b.b.h.g_2 event = null;
            if (intent != null) {
                // -1 means no error; the check after parsing compares against it.
                int errorCode = intent.getIntExtra("gms_error_code", -1);
                int transitionExtra = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
                // Only enter (1), exit (2) and dwell (4) are valid transitions
                if (transitionExtra != 1 && transitionExtra != 2 && transitionExtra != 4) {
                    transitionExtra = -1;
                }
                // Each entry is a geofence stored as parcel bytes.
                ArrayList<?> geofenceBytes = (ArrayList<?>) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
                if (geofenceBytes != null) {
                    geofences = new ArrayList<>(geofenceBytes.size());
                    int size = geofenceBytes.size();
                    for (int index = 0; index < size; index++) {
                        byte[] bytes = (byte[]) geofenceBytes.get(index);
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(bytes, 0, bytes.length);
                        // unmarshall leaves the position at the end of the data, so it must be
                        // rewound before createFromParcel reads from the start.
                        parcel.setDataPosition(0);
                        x geofence = x.CREATOR.createFromParcel(parcel);
                        // The geofence has already been read, so the parcel can go back to the
                        // pool.
                        parcel.recycle();
                        geofences.add(geofence);
                    }
                }
                Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
                event = new d.d.b.b.h.g_2(errorCode, transitionExtra, geofences, triggeringLocation);
            }
            // Any error marks the geofence as unregistered, so the next registerBackgroundGeofence
            // call registers it again.
            if(event.a != -1) {
                RegionManager.backgroundRegistered = false;
                return;
            }
            int transition = event.b;
            // Dwell (4) events are ignored.
            if(transition == 1 || transition == 2) {
                for(e_2 geofence : event.c) {
                    if(geofence.k().equals("localRegion")) {
                        // Entering the local region turns local push on, and exiting turns it off.
                        PushWooshManager.getInstance().setLocalPushEnabled(transition == 1);
                    } else if(geofence.k().equals("baseRegion")) {
                        if(RegionManager.lastBaseTransition != transition) {
                            RegionManager.lastBaseTransition = transition;
                        }
                    }

                }
            }
        }
    }

}
