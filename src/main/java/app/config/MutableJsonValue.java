/*
 * Extends ValueBase with one operation that appends a child node.
 */
package app.config;

import app.core.ValueBase;
import app.core.ValueNode;

public interface MutableJsonValue extends ValueBase {
	void addElement(ValueNode item);
}
