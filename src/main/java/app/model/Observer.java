package app.model;

/**
 * Extends Listener, so an Observer can itself be registered; it keeps values by long key.
 */
public interface Observer extends Listener {
	void putValue(long event, Object slot);
	Object getValue(long properties);
	boolean addListener(Listener listener);
	boolean removeListener(Listener listener);
}//interface Observer
