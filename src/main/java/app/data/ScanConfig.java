package app.data;

/** One location fix: position and the time it was taken (ms). */
public interface ScanConfig {
	double getLatitude();
	double getLongitude();
	long getTime();
}
