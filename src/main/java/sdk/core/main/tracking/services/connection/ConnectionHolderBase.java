package sdk.core.main.tracking.services.connection;

// Base of the holder that carries a failed connection's native result (reflect.connect.ClientHolder)
public abstract class ConnectionHolderBase {
}
