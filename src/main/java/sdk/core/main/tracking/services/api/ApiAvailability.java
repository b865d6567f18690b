package sdk.core.main.tracking.services.api;

import android.content.Context;

import java.lang.reflect.Method;

// Loads Play services' availability check by name, as the reflect.* wrappers load the rest of Play services
public class ApiAvailability {
    public static Object availability = null;
    public static Method isAvailableMethod = null;

    /**
     * Runs once; a failed lookup leaves the fields null.
     */
    public static void load() {
        if (availability != null) return;

        try {
            Class<?> availabilityClass = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            isAvailableMethod = availabilityClass.getMethod("isGooglePlayServicesAvailable", Context.class);
            availability = availabilityClass.getMethod("getInstance").invoke(null);
        } catch (Throwable ignored) {}
    }
}
