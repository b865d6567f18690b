/*
 * An Entity describing an item by id, name, description, type, text, URL and ValueNode.
 */
package app.model;

import app.util.Entity;
import app.core.ValueNode;

public interface Section extends Entity {
	long getId();
	String getName();
	String getDescription();
	String getType();
	ValueNode getNode();
	String getText();
	String getUrl();
}//interface Section
