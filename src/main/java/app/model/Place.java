package app.model;

import app.data.Persistable;
import app.util.Identified;
import app.util.Printable;

/**
 * clone returns Place rather than Object, so callers need no cast.
 */
public interface Place extends Identified, Printable, Persistable {
	boolean matches(Place other);
	Place clone();
}//interface Place
