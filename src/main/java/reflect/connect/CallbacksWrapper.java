/*
 * Locates the Play services connection callback interfaces by reflection and adapts them to the
 * project's own listener types through dynamic proxies. Both handlers match incoming calls against
 * the Method objects that load stores in the static fields, so load must succeed before either
 * handler is used. Once the callback classes are found, load goes on to fill ConnectApi,
 * ActivityRecognitionWrapper and LocationWrapper. Those later loads catch their own failures and
 * load does not check their results, so it can return true even when one of them did not finish.
 * The handlers are installed as proxies by LocationWrapper's constructor, which registers them
 * with the native client builder.
 */
package reflect.connect;

import android.os.Bundle;

import sdk.core.main.tracking.services.connection.ConnectionCallbacksBase;
import reflect.location.ActivityRecognitionWrapper;
import reflect.location.LocationWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class CallbacksWrapper extends ConnectionCallbacksBase {
    public static Class<?> connectionCallbacksClass = null;
    public static Class<?> connectionFailedListenerClass = null;
    public static Method onConnectedMethod = null;
    public static Method onConnectionSuspendedMethod = null;
    public static Method onConnectionFailedMethod = null;

    public static boolean load() {
        try {
            // A failure here is tolerated, leaving resultClass null for the onConnectionFailed
            // lookup below.
            try {
                ConnectionResultHolder.resultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
                // The Method found here is discarded; if the lookup throws, resultClass still
                // holds the class found on the line above.
                ConnectionResultHolder.resultClass.getMethod("getErrorCode");
            } catch (Throwable ignored) {}

            connectionCallbacksClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");
            onConnectedMethod = connectionCallbacksClass.getMethod("onConnected", Bundle.class);
            onConnectionSuspendedMethod = connectionCallbacksClass.getMethod("onConnectionSuspended", int.class);

            connectionFailedListenerClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");
            onConnectionFailedMethod = connectionFailedListenerClass.getMethod("onConnectionFailed", ConnectionResultHolder.resultClass);

            // This runs after the two callback classes are set because ConnectApi.load uses them
            // as parameter types when it looks up the builder's addConnectionCallbacks and
            // addOnConnectionFailedListener.
            ConnectApi.load();
            ActivityRecognitionWrapper.load();
            LocationWrapper.load();

            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    public static class ConnectedListenerHandler implements InvocationHandler {
        public ConnectionCallbacksListener listener = null;

        public ConnectedListenerHandler(ConnectionCallbacksListener listener) {
            this.listener = listener;
        }

        /**
         * Returns null for the two void callbacks and whenever a step throws.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Matching uses Method.equals against the stored lookups, so only the interface's
                // own onConnected and onConnectionSuspended reach the listener; hashCode, toString
                // and similar calls fall through to the last branch and run on the listener
                // itself.
                if (method.equals(onConnectedMethod))
                    listener.onConnected((Bundle)args[0]);
                else if (method.equals(onConnectionSuspendedMethod)) {
                    // Suspension causes map 2 (network lost) to onNetworkLost and 1 (service disconnected) to
                    // onServiceDisconnected. Any other cause is dropped.
                    switch ((int)args[0]) {
                    case 2:
                        listener.onNetworkLost();
                        break;
                    case 1:
                        listener.onServiceDisconnected();
                        break;
                    }
                } else if (method.getName().equals("equals"))
                    // Play services calls a listener only while its list contains it.
                    return proxy == args[0];
                else
                    return method.invoke(listener, args);
            } catch (Throwable ignored) {}
            return null;
        }
    }

    public static class FailedListenerHandler implements InvocationHandler {
        public ConnectionFailedListener listener = null;

        public FailedListenerHandler(ConnectionFailedListener listener) {
            this.listener = listener;
        }

        /**
         * The native failure argument reaches the listener only wrapped in a ConnectionResultHolder.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Methods other than onConnectionFailed and equals, such as hashCode, run on the
                // listener, so the proxy hashes like its listener while equality stays
                // identity-based.
                if (method.equals(onConnectionFailedMethod))
                    listener.onConnectionFailed(new ConnectionResultHolder(args[0]));
                else if (method.getName().equals("equals"))
                    return proxy == args[0];
                else
                    return method.invoke(listener, args);
            } catch (Throwable ignored) {}
            return null;
        }
    }
}
