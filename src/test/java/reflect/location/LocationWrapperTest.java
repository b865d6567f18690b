/*
 * Tests two parts of LocationWrapper that build on Play services types loaded by
 * CallbacksWrapper.load(). The proxy-backed LocationListener is expected to pass each fix to its
 * LocationCallbackImpl, and to compare equal, with the same hash, to any other proxy over the same
 * callback, so a later removal can find it. GeofencingEventWrapper is checked against an intent
 * shaped like a Play services geofence broadcast and against an empty intent.
 */
package reflect.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import reflect.connect.CallbacksWrapper;
import sdk.core.main.tracking.LocationCallbackImpl;
import sdk.core.main.tracking.services.api.GeofenceItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// com.welriria.app.TappedApp is not in the build yet
@Config(application = android.app.Application.class)
public class LocationWrapperTest {
    /**
     * Each call creates a new proxy with its own handler, so equality between two results depends
     * on how the handler compares callbacks.
     */
    private static LocationListener listenerFor(LocationCallbackImpl callback) {
        return (LocationListener)Proxy.newProxyInstance(LocationWrapper.locationListenerClass.getClassLoader(),
                new Class[] {LocationWrapper.locationListenerClass}, new LocationWrapper.LocationListenerHandler(callback));
    }

    @Test
    public void fusedLocationListenerDeliversFixesAndMatchesForRemoval() {
        assertTrue(CallbacksWrapper.load());
        LocationCallbackImpl callback = new LocationCallbackImpl();
        LocationListener listener = listenerFor(callback);
        Location fix = new Location("fused");
        fix.setLatitude(39.6);

        listener.onLocationChanged(fix);

        // assertSame requires the callback to keep the Location object itself.
        assertSame(fix, callback.location);
        // Two distinct proxies over the same callback must be equal and hash alike, while a proxy
        // over a different callback must not match.
        assertTrue(listener.equals(listenerFor(callback)));
        assertEquals(listener.hashCode(), listenerFor(callback).hashCode());
        assertFalse(listener.equals(listenerFor(new LocationCallbackImpl())));
    }

    @Test
    public void geofencingEventFromPlayServicesIntent() {
        assertTrue(CallbacksWrapper.load());
        // Only the request id is checked later; the region and expiry are there because the
        // builder needs them to make a geofence.
        Geofence fence = new Geofence.Builder().setRequestId("lift-7").setCircularRegion(39.6, -106.0, 150f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        // Geofences travel in the extra as marshalled Parcel bytes, one byte array per geofence.
        Parcel parcel = Parcel.obtain();
        ((Parcelable)fence).writeToParcel(parcel, 0);
        ArrayList<byte[]> fences = new ArrayList<>();
        fences.add(parcel.marshall());
        parcel.recycle();
        Intent intent = new Intent();
        intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_EXIT);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);

        // No triggering location is added here, yet the wrapper is still expected to report no
        // error.
        LocationWrapper.GeofencingEventWrapper event = new LocationWrapper.GeofencingEventWrapper(intent);
        assertFalse(event.hasError());
        assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, event.getTransitionType());
        List<GeofenceItem> triggering = event.getTriggeringGeofences();
        assertEquals(1, triggering.size());
        // nativeGeofence holds the Geofence rebuilt from the bytes, so the request id must survive
        // the round trip.
        assertEquals("lift-7", ((Geofence)triggering.get(0).nativeGeofence).getRequestId());

        // An intent that carries no geofencing event reads as an error.
        LocationWrapper.GeofencingEventWrapper empty = new LocationWrapper.GeofencingEventWrapper(new Intent());
        assertTrue(empty.hasError());
        // When the event reads as an error, the triggering list is null rather than empty.
        assertNull(empty.getTriggeringGeofences());
    }
}
