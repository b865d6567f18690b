package app.model;

import app.util.Displayable;

/**
 * Displayable with a single on/off state read through isSet.
 */
public interface Flag extends Displayable {
	boolean isSet();
}
