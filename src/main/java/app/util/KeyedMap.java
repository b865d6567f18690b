/*
 * A Hashtable handed out under the ReadOnlyMap type; it adds no members of its own.
 */
package app.util;

import app.data.ReadOnlyMap;
import java.util.Hashtable;

public class KeyedMap<K, V> extends Hashtable<K, V> implements ReadOnlyMap<K, V> {
}
