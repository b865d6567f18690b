package app.model;

/**
 * Both a Tag and an Observer.
 */
public interface Slot extends Tag, Observer {
	Tag getEndTag();
	boolean isEmpty();
}//interface Slot
