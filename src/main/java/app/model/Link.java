/*
 * An Entity that pairs a name with a ValueNode.
 */
package app.model;

import app.util.Entity;
import app.core.ValueNode;

public interface Link extends Entity {
	String getName();
	ValueNode getNode();
}//interface Link
