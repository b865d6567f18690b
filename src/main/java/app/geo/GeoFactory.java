package app.geo;

import app.core.Location;

/** Makes the geo circle of a sharing invite rule from its center and radius. */
public final class GeoFactory {
	/** The last argument is the circle's provider; rules read from the server pass none. */
	public static Location create(final double latitude, final double longitude, final double radius, Object provider) {
		return new Location() {
			@Override public double getLatitude() {
				return latitude;
			}

			@Override public double getLongitude() {
				return longitude;
			}

			@Override public double getRadius() {
				return radius;
			}
		};
	}
}
