package app.model;

import app.core.ValueNode;

/**
 * A Base that exposes a Place and a ValueNode.
 */
public interface Property extends Base {
	Place getCursor();

  ValueNode getNode();
}// interface Property
