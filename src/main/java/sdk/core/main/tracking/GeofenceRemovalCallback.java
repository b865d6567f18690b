package sdk.core.main.tracking;

import sdk.core.main.tracking.services.api.LocationApiBase;

// The listener the tracking code hands to addGeofences and removeGeofences
public class GeofenceRemovalCallback implements LocationApiBase.LocationUpdateListener,
        LocationApiBase.GeofenceRemovalListener {
}
