package sdk.core.main.tracking.services.connection;

// Base of the holder that carries a failed connection's native result (reflect.connect.ConnectionResultHolder)
public abstract class ConnectionHolderBase {
}
