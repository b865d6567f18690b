/*
 * Feeds RegionManager's geofence PendingIntent with intents shaped like Play services geofencing
 * broadcasts and checks the outcome. Entering at the resort's configured coordinates should set
 * localPushState to 1 and the Pushwoosh basedistance tag to 20000, and leaving should set them to
 * 0 and 100000. An intent carrying only an error code should clear backgroundRegistered. Each send
 * is followed by a main looper idle so the receiver's work completes before the asserts.
 */
package com.welriria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Map;

import app.sync.AppPrefs;
import stubs.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RegionManagerTest {

    /** Play services' geofencing broadcast: the transition, the triggering geofences and location. */
    private void transition(int type, double latitude, double longitude) throws Exception {
        RegionManager regions = RegionManager.getInstance();
        ArrayList<byte[]> geofences = new ArrayList<>();
        // Every geofence in the manager's current request is marshalled to bytes, so all of them
        // are reported as triggering.
        for (Geofence geofence : regions.geofencingRequest.getGeofences()) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Intent extras = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        Application app = RuntimeEnvironment.getApplication();
        // Sending with a fill-in intent merges these extras into the PendingIntent's own intent
        // before it is delivered.
        regions.geofencePendingIntent.send(app, 0, extras);
        ShadowLooper.idleMainLooper();
    }

    private Object distanceTag() {
        Object[] tag = new Object[1];
        // The value set by the callback is returned right away, so this gives null unless getTags
        // calls back before it returns.
        Pushwoosh.getInstance().getTags(result -> tag[0] = ((TagsBundle) result.getData()).getMap().get("basedistance"));
        return tag[0];
    }

    @Test
    public void enteringAndLeavingTheResortSwitchesLocalPush() throws Exception {
        // The resort position is stored in the session config as strings; the exit call moves
        // latitude by one degree (about 111 km) so it is far from the entry point.
        double latitude = Double.parseDouble(TappedApp.userSession.config.getString("latitude"));
        double longitude = Double.parseDouble(TappedApp.userSession.config.getString("longitude"));

        transition(Geofence.GEOFENCE_TRANSITION_ENTER, latitude, longitude);
        assertEquals(1, AppPrefs.getInt("localPushState"));
        assertEquals(20000, distanceTag());

        transition(Geofence.GEOFENCE_TRANSITION_EXIT, latitude + 1, longitude);
        assertEquals(0, AppPrefs.getInt("localPushState"));
        assertEquals(100000, distanceTag());
    }

    @Test
    public void errorEventAsksForANewRegistration() throws Exception {
        // It is set to true first, so the final assert proves the error intent cleared it; that
        // intent carries gms_error_code alone, with no transition or geofence list.
        RegionManager.backgroundRegistered = true;
        RegionManager.getInstance().geofencePendingIntent.send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra("gms_error_code", 1000));
        ShadowLooper.idleMainLooper();
        assertFalse(RegionManager.backgroundRegistered);
    }
}
