/*
 * An Entity carrying text, a name and a key.
 */
package app.model;

import app.util.Entity;

public interface Tag extends Entity {
	String getText();
	String getName();
	String getKey();
}//interface Tag
