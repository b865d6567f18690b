/*
 * A Vector handed out under the ReadOnlyList type; it adds no members.
 */
package app.util;

import java.util.Vector;

public class SafeVector<T> extends Vector<T> implements ReadOnlyList<T> {
}
