package app.model;

import app.util.Entity;

/**
 * An Entity tying a Frame to its top Page.
 */
public interface Stack extends Entity {
	Frame getFrame();
	Page getPage();
}//interface Stack
