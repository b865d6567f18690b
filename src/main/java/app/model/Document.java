/*
 * A persistable, identified item with a name and an Option icon.
 */
package app.model;

import app.data.Persistable;
import app.util.Identified;

public interface Document extends Identified, Persistable {
	Option getIcon();
	String getName();
}
