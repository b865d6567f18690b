package reflect.connect;

import sdk.core.main.tracking.services.connection.ConnectionHolderBase;

// Holds the native object passed to onConnectionFailed
public class ClientHolder extends ConnectionHolderBase {
    /**
     * Set by CallbacksWrapper.load, and stays null if that lookup throws.
     */
    public static Class<?> clientClass = null;
    public Object client;

    public ClientHolder(Object clientObject) {
        client = clientObject;
    }
}
