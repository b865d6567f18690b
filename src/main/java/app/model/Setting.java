package app.model;

import app.util.Entity;
import app.util.ValueNode;

/**
 * Pairs a key with a ValueNode and a long timeout.
 */
public interface Setting extends Entity {
	String getKey();
	ValueNode getValue();
	long getTimeout();
} // interface Setting
