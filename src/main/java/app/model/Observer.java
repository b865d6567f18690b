package app.model;

import app.util.ReadOnlyList;

/**
 * Extends Listener, so an Observer can itself be registered; listeners are returned read-only.
 */
public interface Observer extends Listener {
	void put(long event, Object slot);
	Object get(long properties);
	boolean hasListener(Listener listener);
	boolean removeListener(Listener listener);
	ReadOnlyList<Listener> getListeners();
}//interface Observer
