/*
 * Declares the provider calls the tracking code makes: connecting, reading the last location,
 * subscribing a LocationCallback with a LocationRequest, and adding or removing geofences.
 * GeofencingEventBase is the provider-neutral view of a geofence trigger.
 */
package sdk.core.main.tracking.services.api;

import android.app.PendingIntent;
import android.location.Location;

import java.util.List;

// The location, geofencing and geofence event calls the tracking code makes on a location provider
public abstract class LocationApiBase {
    public interface LocationUpdateListener {
    }

    public interface GeofenceRemovalListener {
    }

    public interface GeofencingEventBase {
        int getTransitionType();

        boolean hasError();

        List<GeofenceItem> getTriggeringGeofences();
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract Location getLastLocation();

    public abstract void requestLocationUpdates(LocationRequest request, LocationCallback callback);

    public abstract void addGeofences(List<GeofenceItem> geofences, PendingIntent geofencePendingIntent,
            LocationUpdateListener listener);

    /**
     * Removal takes request id strings, not the GeofenceItem wrappers that addGeofences takes.
     */
    public abstract void removeGeofences(List<String> geofenceRequestIds, GeofenceRemovalListener listener);
}
