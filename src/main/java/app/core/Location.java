package app.core;

/** A circle on the map: its centre and radius in metres. */
public interface Location {
	double getLatitude();
	double getLongitude();
	double getRadius();
}
