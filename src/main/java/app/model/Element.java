package app.model;

import app.config.Style;
import app.util.Entity;

/**
 * An Entity that declares only getters: index, name, label, title, style, type, width and state.
 */
public interface Element extends Entity {
	int getIndex();
	String getName();
	String getLabel();
	String getTitle();
	Style getStyle();
	String getType();
	int getWidth();
	int getState();
}//interface Element
