/*
 * An Observer exposing a key and a read-only list of Values.
 */
package app.model;

import app.util.ReadOnlyList;

public interface Cache extends Observer {
	String getKey();
	ReadOnlyList<Value> getValues();
}//interface Cache
