/*
 * CallbacksWrapper.load fills resultClass, and FailedListenerHandler creates instances around each
 * native failure argument.
 */
package reflect.connect;

import sdk.core.main.tracking.services.connection.ConnectionHolderBase;

// Holds the native object passed to onConnectionFailed
public class ConnectionResultHolder extends ConnectionHolderBase {
    public static Class<?> resultClass = null;
    public Object result;

    public ConnectionResultHolder(Object resultObject) {
        result = resultObject;
    }
}
