/*
 * A persistable value that reports whether it is set.
 */
package app.model;

import app.data.Persistable;

public interface Flag extends Persistable {
	boolean isSet();
}
