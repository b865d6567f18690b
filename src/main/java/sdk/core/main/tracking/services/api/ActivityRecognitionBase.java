package sdk.core.main.tracking.services.api;

// Base of the Play-services activity recognition wrapper (reflect.location.ActivityRecognitionWrapper)
public abstract class ActivityRecognitionBase {
}
