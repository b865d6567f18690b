package sdk.core.main.tracking;

import android.location.Location;

import sdk.core.main.tracking.services.api.LocationCallback;

// Receives the location updates; keeps the latest fix
public class LocationCallbackImpl implements LocationCallback {
    public Location location = null;

    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
