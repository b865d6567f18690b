/*
 * A Base that redeclares getPage and adds access to a ValueNode.
 */
package app.model;

import app.core.ValueNode;

public interface Container extends Base {
	Page getPage();

	ValueNode getNode();
}// interface Container
