/*
 * An Entity holding a piece of text at a long offset.
 */
package app.model;

import app.util.Entity;

public interface Token extends Entity {
	long getOffset();
	String getText();
}//interface Token
