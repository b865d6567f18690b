package app.model;

import app.core.Location;

public interface Timer2 extends Base {
	Location getLocation();

	int getVersion();

	boolean isActive();
}// interface Timer2
