/*
 * Groups the callbacks a connection wrapper reports to: connect, network loss and service
 * disconnect in one interface, failure with its native result in a ConnectionHolderBase in the
 * other.
 */
package sdk.core.main.tracking.services.connection;

import android.os.Bundle;

// Base of the Play-services connection callbacks wrapper (reflect.connect.CallbacksWrapper)
public abstract class ConnectionCallbacksBase {
    public interface ConnectionCallbacksListener {
        void onConnected(Bundle connectionHint);

        void onNetworkLost();

        void onServiceDisconnected();
    }

    public interface ConnectionFailedListener {
        void onConnectionFailed(ConnectionHolderBase result);
    }
}
