package app.model;

import app.core.ValueNode;

/**
 * A Base that exposes a Cursor2 and a ValueNode.
 */
public interface Property extends Base {
	Cursor2 getCursor();

  ValueNode getNode();
}// interface Property
