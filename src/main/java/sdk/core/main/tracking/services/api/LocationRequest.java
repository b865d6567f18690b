package sdk.core.main.tracking.services.api;

// A location request as the tracking code passes it around; nativeRequest is Play services' LocationRequest
public class LocationRequest {
    /**
     * Play services' LocationRequest class, set by ServiceChecker.load.
     */
    public static Class<?> requestClass = null;
    public Object nativeRequest = null;
}
