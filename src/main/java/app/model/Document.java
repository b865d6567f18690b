package app.model;

import app.util.Displayable;
import app.util.Identified;

/**
 * Combines Identified and Displayable, and adds an icon Option and a name.
 */
public interface Document extends Identified, Displayable {
	Option getIcon();
	String getName();
}
