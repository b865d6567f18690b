package app.geo;

import app.core.Location;

public final class GeoFactory {
	/** A circle around lat/lng; the id names the region (may be null). */
	public static Location create(final double lat, final double lng, final double radius, final String id) {
		return new Location() {
			@Override
			public double getLatitude() {
				return lat;
			}

			@Override
			public double getLongitude() {
				return lng;
			}

			@Override
			public double getRadius() {
				return radius;
			}
		};
	}
}
