/*
 * Exposes a location, a version number and whether it is active.
 */
package app.model;

import app.core.Location;

public interface GeoTrigger extends Base {
	Location getLocation();

	int getVersion();

	boolean isActive();
}// interface GeoTrigger
