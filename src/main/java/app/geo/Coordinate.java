package app.geo;

import android.location.Location;

import java.io.Serializable;

/** A position in degrees, as the map projection and the track records take it. */
public class Coordinate implements Serializable {
	private static final long serialVersionUID = 1L;

	public double longitude, latitude;

	public Coordinate() {
	}

	public Coordinate(Location location) {
		longitude = location.getLongitude();
		latitude = location.getLatitude();
	}
}
