package app.model;

/**
 * A Base that adds a long count.
 */
public interface Count extends Base {
	long getCount();
}// interface Count
