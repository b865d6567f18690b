package sdk.core.main.tracking.services.api;

// A geofence as the tracking code passes it around; nativeGeofence is Play services' Geofence
public class GeofenceItem {
    public Object nativeGeofence;

    public GeofenceItem(Object nativeGeofence) {
        this.nativeGeofence = nativeGeofence;
    }
}
