package app.data;

/** One location fix: position and the time it was taken (ms). */
public interface LocationSample {
	double getLatitude();
	double getLongitude();
	long getTime();
}
