package app.model;

import app.util.Displayable;

/**
 * Common supertype of Container, Marker, Count, Property, Counter and Timer2; each has an owning
 * Page.
 */
public interface Base extends Displayable {
	Page getOwner();
	Flag getFlag();
	String getName();
	int getType();
boolean isRemovable();
}//interface Base
