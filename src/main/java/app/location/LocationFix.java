package app.location;

import android.location.Location;

import app.geo.Coordinate;

/** A position handed to the map: latitude and longitude, 0 when unknown. */
public class LocationFix extends Coordinate {
	public LocationFix() {
	}

	public LocationFix(Location location) {
		super(location);
	}
}
