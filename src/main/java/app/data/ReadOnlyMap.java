/*
 * Looks up values by key and enumerates the keys, with no methods that change the map.
 */
package app.data;

import java.util.Enumeration;

public interface ReadOnlyMap<K, V> {
	V get(Object key);
	Enumeration<K> keys();
}
