package sdk.core.main.tracking.services.api;

// Loads by name the Play-services location type that LocationWrapper.load takes as a parameter type
public class ServiceChecker {
    /**
     * A missing class leaves LocationRequest.requestClass null, and LocationWrapper.load then fails.
     */
    public static void load() {
        try {
            LocationRequest.requestClass = Class.forName("com.google.android.gms.location.LocationRequest");
        } catch (Throwable ignored) {}
    }
}
