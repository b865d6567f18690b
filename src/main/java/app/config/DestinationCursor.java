/*
 * Holds a destination as a name and coordinates, compares and copies it field by field, and stores
 * it as {"name","lat","lng"}, the form EventStore.destinationUpdate sends.
 */
package app.config;

import app.core.ValueNode;
import app.model.Place;
import app.util.StringUtils;

/** A ticket's destination: a named place. */
public class DestinationCursor implements Place {
	public String name;
	public double latitude;
	public double longitude;

	@Override
	public boolean matches(Place other) {
		if (!(other instanceof DestinationCursor)) {
			return false;
		}
		DestinationCursor that = (DestinationCursor) other;
		// Coordinates are compared exactly, so a place that differs by any rounding counts as a
		// different place.
		return latitude == that.latitude && longitude == that.longitude && StringUtils.equal(name, that.name);
	}

	@Override
	public Place clone() {
		DestinationCursor copy = new DestinationCursor();
		copy.name = name;
		copy.latitude = latitude;
		copy.longitude = longitude;
		return copy;
	}

	@Override
	public void writeTo(ValueNode root, int flags) {
		// The name is optional and omitted when null; both coordinates are always written.
		if (name != null) {
			root.putString("name", name);
		}
		root.putDouble("lat", latitude);
		root.putDouble("lng", longitude);
	}

	@Override
	public void readFrom(ValueNode root) {
		name = root.getString("name");
		latitude = root.getDouble("lat");
		longitude = root.getDouble("lng");
	}
}
