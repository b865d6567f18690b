package app.model;

import app.core.ValueNode;
import app.util.Entity;

/**
 * Pairs a name with a ValueNode and the time it applies from.
 */
public interface Setting extends Entity {
	String getName();
	ValueNode getValue();
	long getTime();
} // interface Setting
