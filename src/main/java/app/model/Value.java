/*
 * An Entity with an id, name, key, raw, hint and display text, and a null test.
 */
package app.model;

import app.util.Entity;

public interface Value extends Entity{
	long getId();
	String getName();
	boolean isNull();
	String getKey();
	String getRaw();
	String getHint();
	String getDisplay();
}//interface Value
