package app.model;

import app.data.Persistable;
import app.util.Identified;
import app.util.Printable;

/**
 * clone returns Cursor2 rather than Object, so callers need no cast.
 */
public interface Cursor2 extends Identified, Printable, Persistable {
	boolean matches(Cursor2 other);
	Cursor2 clone();
}//interface Cursor2
