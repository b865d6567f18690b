/*
 * Exercises the reflection-based Play services bridge under plain Robolectric with a stock
 * Application. Recorder implements the SDK's listener interfaces and logs each callback in arrival
 * order: a string for each connection event, or the failure holder itself. The tests cover three
 * things: a client built by LocationWrapper reporting a failed connection, the proxy handler
 * routing suspension causes to listener methods, and ConnectApi passing a pending result's status
 * code to a listener.
 */
package reflect.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import reflect.location.ActivityRecognitionWrapper;
import reflect.location.LocationWrapper;
import sdk.core.main.tracking.services.connection.ConnectionCallbacksBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// com.welriria.app.TappedApp is not in the build yet
@Config(application = android.app.Application.class)
public class CallbacksWrapperTest {
    /**
     * Failures are stored as the holder object rather than a string, so the test can unwrap the
     * ConnectionResult inside it.
     */
    static class Recorder implements ConnectionCallbacksBase.ConnectionCallbacksListener,
            ConnectionCallbacksBase.ConnectionFailedListener {
        final List<Object> calls = new ArrayList<>();

        public void onConnected(Bundle connectionHint) { calls.add("connected"); }
        public void onNetworkLost() { calls.add("networkLost"); }
        public void onServiceDisconnected() { calls.add("serviceDisconnected"); }
        public void onConnectionFailed(sdk.core.main.tracking.services.connection.ConnectionHolderBase result) {
            calls.add(result);
        }
    }

    @Test
    public void builtClientReportsMissingPlayServicesToTheFailedListener() throws Exception {
        // Both load calls are expected to return true before the wrapper is built.
        assertTrue(CallbacksWrapper.load());
        assertTrue(ActivityRecognitionWrapper.load());
        Recorder recorder = new Recorder();
        LocationWrapper wrapper = new LocationWrapper(RuntimeEnvironment.getApplication(), recorder, recorder);
        // wrapper.client.client is the underlying GoogleApiClient, and the check confirms that the
        // location API was added to it.
        GoogleApiClient client = (GoogleApiClient)wrapper.client.client;
        assertTrue(client.hasApi(LocationServices.API));

        wrapper.connect();
        // Play services checks its availability on its own executor, then reports on the main looper.
        for (int i = 0; i < 100 && recorder.calls.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one callback is expected, and it is a failure whose ConnectionResult is
        // unwrapped from the ConnectionResultHolder.
        assertEquals(1, recorder.calls.size());
        ConnectionResult result = (ConnectionResult)((ConnectionResultHolder)recorder.calls.get(0)).result;
        assertFalse(result.isSuccess());
        wrapper.disconnect();
    }

    @Test
    public void suspensionCausesReachTheirListenerMethods() {
        assertTrue(CallbacksWrapper.load());
        Recorder recorder = new Recorder();
        // The callbacks proxy is built straight from the loaded interface class and the handler,
        // without a client, so each method can be called by hand.
        GoogleApiClient.ConnectionCallbacks callbacks = (GoogleApiClient.ConnectionCallbacks)Proxy.newProxyInstance(
                CallbacksWrapper.connectionCallbacksClass.getClassLoader(),
                new Class[] {CallbacksWrapper.connectionCallbacksClass},
                new CallbacksWrapper.ConnectedListenerHandler(recorder));

        callbacks.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        callbacks.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        // Cause 99 matches neither constant, and the expected list shows it produces no listener
        // call.
        callbacks.onConnectionSuspended(99);
        callbacks.onConnected(null);

        // The list is compared in order, so it checks both the mapping and the sequence, with the
        // unknown cause absent.
        assertEquals(List.of("networkLost", "serviceDisconnected", "connected"), recorder.calls);
    }

    @Test
    public void aPendingResultHandsItsStatusCodeToTheListener() {
        assertTrue(CallbacksWrapper.load());
        List<Integer> codes = new ArrayList<>();
        // The pending result is already complete with TIMEOUT; after the looper idles, the
        // listener should receive just that status code.
        ConnectApi.setResultCallback(PendingResults.immediatePendingResult(new Status(CommonStatusCodes.TIMEOUT)), codes::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CommonStatusCodes.TIMEOUT), codes);
    }
}
