package app.model;

import app.util.ReadOnlyList;

/**
 * A group: its id, label, state and members.
 */
public interface SharingGroup extends Observer {
	String getId();
	String getLabel();
	int getState();
	ReadOnlyList<Member> getMembers();
	/** Stops sharing with the group. */
	void leave();
}//interface SharingGroup
