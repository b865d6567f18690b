/*
 * Holds one timestamped route point and stores it as {"t","lat","lng"}, the kind of sample a
 * Coordinates route is made of.
 */
package app.config;

import app.core.ValueNode;
import app.data.Persistable;
import app.data.LocationSample;

/** One point of a route, stored as {"t","lat","lng"}. */
public class LocationPoint implements LocationSample, Persistable {
	public long time;
	public double latitude;
	public double longitude;

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public void writeTo(ValueNode root, int flags) {
		root.putLong("t", time);
		root.putDouble("lat", latitude);
		root.putDouble("lng", longitude);
	}

	@Override
	public void readFrom(ValueNode root) {
		// readFrom reads the same keys writeTo writes, so a point survives a round trip unchanged.
		time = root.getLong("t");
		latitude = root.getDouble("lat");
		longitude = root.getDouble("lng");
	}
}
