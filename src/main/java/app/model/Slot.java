package app.model;

import app.config.Rule;
import app.config.Status;

/**
 * Both a Tag and an Observer. Unlike most types here, its getState returns Status rather than int.
 */
public interface Slot extends Tag, Observer {
	Rule getDefaultRule();
	Tag getEndTag();
	Status getState();
	boolean isEmpty();
	Rule getRule();
}//interface Slot
