/*
 * An Entity that adds a name accessor to the Entity contract.
 */
package app.model;

import app.util.Entity;

public interface Label extends Entity {
	String getName();
}//interface Label
