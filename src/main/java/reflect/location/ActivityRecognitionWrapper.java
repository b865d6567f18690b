/*
 * Checks by reflection that activity recognition can be used. It loads the shared availability and
 * connection helpers, reads the static API and ActivityRecognitionApi fields, and confirms that
 * the client object's runtime class has both update methods. It returns true only if every step
 * completes; ConnectApi.load catches its own failures, so it cannot make this load fail.
 */
package reflect.location;

import android.app.PendingIntent;

import sdk.core.main.tracking.services.api.ActivityRecognitionBase;
import sdk.core.main.tracking.services.api.ApiAvailability;
import sdk.core.main.tracking.services.api.ServiceChecker;
import reflect.connect.ConnectApi;

import java.lang.reflect.Field;

public class ActivityRecognitionWrapper extends ActivityRecognitionBase {
    public static Object apiField = null;
    public static Object clientObject = null;

    public static boolean load() {
        try {
            ApiAvailability.load();
            ServiceChecker.load();

            ConnectApi.load();

            Class<?> activityRecognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognition");
            Field field = activityRecognitionClass.getField("API");
            // field.get(null) reads the static value, which is kept in the static field.
            apiField = field.get(null);
            field = activityRecognitionClass.getField("ActivityRecognitionApi");
            clientObject = field.get(null);
            Class<?> clientClass = clientObject.getClass();
            // Only the existence of these methods is checked and the Method objects are not kept;
            // ConnectApi.apiClass must already be set for the parameter lists to match.
            clientClass.getMethod("requestActivityUpdates", ConnectApi.apiClass, long.class,
                    PendingIntent.class);
            clientClass.getMethod("removeActivityUpdates", ConnectApi.apiClass,
                    PendingIntent.class);

            return true;
        } catch (Throwable ignored) {}

        return false;
    }
}
