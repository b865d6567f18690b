package app.model;

import app.util.Entity;

/**
 * An Entity tying a SharingUser to its top Page.
 */
public interface Stack extends Entity {
	SharingUser getUser();
	Page getPage();
}//interface Stack
