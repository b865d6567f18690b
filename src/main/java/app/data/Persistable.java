package app.data;

import app.core.ValueNode;

/** An object written to and read back from a JSON object node. */
public interface Persistable {
	void writeTo(ValueNode root, int flags);
	void readFrom(ValueNode root);
}
