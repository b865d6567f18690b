package app.model;

import app.data.Persistable;

/**
 * Common supertype of Container, Marker, Count, Property, Counter and GeoTrigger; each has an owning
 * Page.
 */
public interface Base extends Persistable {
	Page getPage();
	Flag getFlag();
	String getName();
	int getType();
}//interface Base
