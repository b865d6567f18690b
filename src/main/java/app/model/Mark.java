/*
 * An Entity that exposes a name.
 */
package app.model;

import app.util.Entity;

public interface Mark extends Entity {
	String getName();
}//interface Mark
