package sdk.core.main.tracking.services.api;

// A receiver of location updates, as handed to LocationApiBase.requestLocationUpdates
public interface LocationCallback {
}
