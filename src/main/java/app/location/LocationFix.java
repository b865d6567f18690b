package app.location;

import android.location.Location;

/** A position handed to the map: latitude and longitude, 0 when unknown. */
public class LocationFix {
	public double latitude;
	public double longitude;

	public LocationFix() {
	}

	public LocationFix(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}
}
