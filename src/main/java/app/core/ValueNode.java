/*
 * Declares one interface for every kind of JSON node. Objects have named children with typed
 * getters and setters, arrays have indexed children, and scalars have typed value accessors. Every
 * node also offers comparison by value and cloning.
 */
package app.core;

import app.util.ReadOnlyList;
import java.util.Enumeration;

/** A JSON node: an object, an array or a scalar (see app.config.JsonValue). */
public interface ValueNode extends ValueBase {
	/**
	 * Returns one of the JsonValue type constants, which JsonCodec and ResponseParser switch on.
	 */
	int type();
	boolean isObject();
	int size();
	Enumeration<String> keys();
	boolean containsKey(String name);
	ValueNode getChild(String name);
	String getString(String name);
	long getLong(String name);
	double getDouble(String name);
	boolean getBoolean(String name);
	void put(String name, ValueNode child);
	void putString(String name, String value);
	void putLong(String name, long x);
	void putDouble(String name, double x);
	void putBoolean(String name, boolean x);
	void remove(String name);
	ValueNode get(int index);
	String getStringAt(int index);
	ReadOnlyList<ValueNode> getList();
	void add(ValueNode child);
	void insert(int index, ValueNode child);
	void remove(int index);
	void removeElement(ValueNode item);
	String stringValue();
	long longValue();
	double doubleValue();
	boolean booleanValue();
	void setBoolean(boolean b);
	boolean valueEquals(ValueBase other);
	ValueNode clone();
}
