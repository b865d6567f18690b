/*
 * Adapts the Play services fused location and geofencing APIs to LocationApiBase, calling them
 * only through Method objects that load resolves into static fields. load must succeed before an
 * instance is built. The constructor then assembles a native client through
 * ConnectApi.ClientBuilder, registering proxies of the CallbacksWrapper handlers, and every
 * instance method passes that client as the first argument to the static fused or geofencing
 * object. Location updates come back through a LocationListener proxy run by
 * LocationListenerHandler, and GeofencingEventWrapper reads a geofencing event out of an intent.
 * Most failures are caught and become a silent no-op or a default return value.
 */
package reflect.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import sdk.core.main.tracking.GeofenceRemovalCallback;
import sdk.core.main.tracking.LocationCallbackImpl;
import sdk.core.main.tracking.services.connection.ConnectionCallbacksBase;
import sdk.core.main.tracking.services.api.GeofenceItem;
import sdk.core.main.tracking.services.api.LocationApiBase;
import sdk.core.main.tracking.services.api.LocationCallback;
import sdk.core.main.tracking.services.api.LocationRequest;
import reflect.connect.CallbacksWrapper;
import reflect.connect.ConnectApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class LocationWrapper extends LocationApiBase {
    public static Class<?> locationListenerClass = null;
    public static Method onLocationChangedMethod = null;
    public static Method hashCodeMethod = null;
    public static Method equalsMethod = null;
    public static Object api = null;
    public static Object fusedLocationClient = null;
    public static Object geofencingClient = null;
    public static Method requestLocationUpdatesMethod = null;
    public static Method getLastLocationMethod = null;
    public static Method addGeofencesMethod = null;
    public static Method removeGeofencesMethod = null;
    public static Class<?> geofencingEventClass = null;
    public static Method hasErrorMethod = null;
    public static Method getGeofenceTransitionMethod = null;
    public static Method getTriggeringGeofencesMethod = null;
    public static Method fromIntentMethod = null;

    public ConnectApi client = null;

    // Builds the native API client by reflection and registers the proxied listeners
    public LocationWrapper(Context context, ConnectionCallbacksBase.ConnectionCallbacksListener clientConnectionListener,
            ConnectionCallbacksBase.ConnectionFailedListener clientFailedListener) {
        // Reads the static API object resolved by load; the local name shadows the field.
        Object api = LocationWrapper.api;

        ConnectApi client = null;
        try {
            ConnectApi.ClientBuilder builder = new ConnectApi.ClientBuilder(context);
            // Each builder step has its own try, so a failure in one still lets the others and
            // build run.
            try {
                ConnectApi.ClientBuilder.addApiMethod.invoke(builder.builder, api);
            } catch (Throwable ignored) {}
            try {
                ConnectApi.ClientBuilder.addConnectionCallbacksMethod.invoke(builder.builder,
                        Proxy.newProxyInstance(CallbacksWrapper.connectionCallbacksClass.getClassLoader(),
                                new Class[] {CallbacksWrapper.connectionCallbacksClass},
                                new CallbacksWrapper.ConnectedListenerHandler(clientConnectionListener)));
            } catch (Throwable ignored) {}
            try {
                ConnectApi.ClientBuilder.addConnectionFailedListenerMethod.invoke(builder.builder,
                        Proxy.newProxyInstance(CallbacksWrapper.connectionFailedListenerClass.getClassLoader(),
                                new Class[] {CallbacksWrapper.connectionFailedListenerClass},
                                new CallbacksWrapper.FailedListenerHandler(clientFailedListener)));
            } catch (Throwable ignored) {}

            // If the native builder was never created, build is invoked on null and throws,
            // leaving client null; connect and disconnect then throw NullPointerException and the
            // other methods fail silently.
            client = new ConnectApi(ConnectApi.ClientBuilder.buildMethod.invoke(builder.builder));
        } catch (Throwable ignored) {}

        this.client = client;
    }

    /**
     * Needs ConnectApi.apiClass and LocationRequest.requestClass set already. Without them the
     * method lookups throw and this returns false.
     */
    public static boolean load() {
        try {
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", Object.class);

            Class<?> locationServicesClass = Class.forName("com.google.android.gms.location.LocationServices");
            Field field = locationServicesClass.getField("API");
            api = field.get(null);
            field = locationServicesClass.getField("FusedLocationApi");
            fusedLocationClient = field.get(null);
            Class<?> fusedLocationClass = fusedLocationClient.getClass();
            requestLocationUpdatesMethod = fusedLocationClass.getMethod("requestLocationUpdates", ConnectApi.apiClass,
                    LocationRequest.requestClass, locationListenerClass);
            // This is a presence check only, like the PendingIntent overload of removeGeofences
            // below; neither Method is stored.
            fusedLocationClass.getMethod("removeLocationUpdates", ConnectApi.apiClass, locationListenerClass);
            getLastLocationMethod = fusedLocationClass.getMethod("getLastLocation", ConnectApi.apiClass);
            field = locationServicesClass.getField("GeofencingApi");
            geofencingClient = field.get(null);
            Class<?> geofenceClass = geofencingClient.getClass();
            addGeofencesMethod = geofenceClass.getMethod("addGeofences", ConnectApi.apiClass, List.class, PendingIntent.class);
            removeGeofencesMethod = geofenceClass.getMethod("removeGeofences", ConnectApi.apiClass, List.class);
            geofenceClass.getMethod("removeGeofences", ConnectApi.apiClass, PendingIntent.class);

            geofencingEventClass = Class.forName("com.google.android.gms.location.GeofencingEvent");
            hasErrorMethod = geofencingEventClass.getMethod("hasError");
            getGeofenceTransitionMethod = geofencingEventClass.getMethod("getGeofenceTransition");
            getTriggeringGeofencesMethod = geofencingEventClass.getMethod("getTriggeringGeofences");
            fromIntentMethod = geofencingEventClass.getMethod("fromIntent", Intent.class);

            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    @Override
    public void addGeofences(List<GeofenceItem> geofences, PendingIntent geofencePendingIntent, LocationUpdateListener listener) {
        try {
            // Each item is unwrapped to its native geofence in list order; an empty list is passed
            // on as an empty Vector, and a null list throws and the exception is swallowed.
            Vector<Object> objects = new Vector<>(geofences.size());
            for (GeofenceItem geofence : geofences)
                objects.addElement(geofence.nativeGeofence);
            // The call returns a pending result, and setResultCallback registers a CallbackHandler
            // proxy on it.
            Object result = addGeofencesMethod.invoke(geofencingClient, client.client, objects, geofencePendingIntent);
            ConnectApi.setResultCallback(result, new ConnectApi.SuspendListener() {
                public void onConnectionSuspended(int reason) {
                    Objects.requireNonNull((GeofenceRemovalCallback)listener);
                }
            });
        } catch (Throwable ignored) {}
    }

    @Override
    public void connect() {
        // The null check sits outside the try, so a client that was never built reaches the caller
        // as a NullPointerException instead of being swallowed.
        ConnectApi client = this.client;
        Objects.requireNonNull(client);

        try {
            ConnectApi.connectMethod.invoke(client.client);
        } catch (Throwable ignored) {}
    }

    @Override
    public void disconnect() {
        ConnectApi client = this.client;
        Objects.requireNonNull(client);

        try {
            ConnectApi.disconnectMethod.invoke(client.client);
        } catch (Throwable ignored) {}
    }

    @Override
    public Location getLastLocation() {
        try {
            // Returns null on any failure, including a missing client or an unresolved lookup, so
            // callers get null both on failure and when the native call itself returns null.
            return (Location)getLastLocationMethod.invoke(fusedLocationClient, client.client);
        } catch (Throwable ignored) {}
        return null;
    }

    @Override
    public void removeGeofences(List<String> geofenceRequestIds, GeofenceRemovalListener listener) {
        try {
            // The ids go to the native call unchanged, with no conversion like the one
            // addGeofences does.
            Object result = removeGeofencesMethod.invoke(geofencingClient, client.client, geofenceRequestIds);
            ConnectApi.setResultCallback(result, new ConnectApi.SuspendListener() {
                public void onConnectionSuspended(int reason) {
                    Objects.requireNonNull((GeofenceRemovalCallback)listener);
                }
            });
        } catch (Throwable ignored) {}
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback) {
        try {
            // Each call builds a new proxy, but LocationListenerHandler makes its equality and
            // hash follow the wrapped callback.
            requestLocationUpdatesMethod.invoke(fusedLocationClient, client.client, request.nativeRequest,
                    Proxy.newProxyInstance(locationListenerClass.getClassLoader(), new Class[] {locationListenerClass},
                            new LocationListenerHandler(callback)));
        } catch (Throwable ignored) {}
    }

    public static class LocationListenerHandler implements InvocationHandler {
        public LocationCallback listener = null;

        public LocationListenerHandler(LocationCallback listener) {
            this.listener = listener;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Only a LocationCallbackImpl receives locations; any other LocationCallback fails
                // the cast, and the caught exception drops the update.
                if (method.equals(onLocationChangedMethod)) {
                    ((LocationCallbackImpl)listener).onLocationChanged((Location)args[0]);
                } else if (method.equals(hashCodeMethod)) {
                    return listener.hashCode();
                } else if (method.equals(equalsMethod)) {
                    try {
                        // Two listener proxies compare equal when their handlers wrap equal
                        // callbacks; a null or non-proxy argument, or a proxy with another handler
                        // type, gives false.
                        LocationListenerHandler handler = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return listener.equals(handler.listener);
                    } catch (Exception ignored) {
                        return false;
                    }
                } else return method.invoke(listener, args);
            } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * Wraps the GeofencingEvent parsed from an intent; if parsing fails, event stays null and each
     * getter falls back to its default.
     */
    public static class GeofencingEventWrapper implements GeofencingEventBase {
        public Object event = null;

        public GeofencingEventWrapper(Intent intent) {
            try {
                // fromIntent is static, so it is invoked with a null receiver.
                event = fromIntentMethod.invoke(null, intent);
            } catch (Throwable ignored) {}
        }

        @Override
        public int getTransitionType() {
            try {
                return (int)getGeofenceTransitionMethod.invoke(event);
            } catch (Throwable ignored) {}

            // 0 is returned when event is null or the call fails.
            return 0;
        }

        @Override
        public boolean hasError() {
            try {
                return (boolean)hasErrorMethod.invoke(event);
            } catch (Throwable ignored) {}
            // A failed read reports true, so an event that could not be parsed looks like an error
            // rather than a valid event.
            return true;
        }

        @Override
        public List<GeofenceItem> getTriggeringGeofences() {
            try {
                List<?> list = (List<?>)getTriggeringGeofencesMethod.invoke(event);
                // Each native geofence becomes a GeofenceItem in the same order; an empty native
                // list gives an empty Vector, while a missing event or a failed call returns null.
                Vector<GeofenceItem> geofences = new Vector<>(list.size());
                for (Object object : list)
                    geofences.addElement(new GeofenceItem(object));
                return geofences;
            } catch (Throwable ignored) {}

            return null;
        }
    }
}
