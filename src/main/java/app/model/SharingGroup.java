package app.model;

import app.util.ReadOnlyList;

/**
 * A group: its id, label, state and member windows.
 */
public interface SharingGroup extends Observer {
	String getId();
	String getLabel();
	int getState();
	ReadOnlyList<Window> getWindows();
	/** Stops sharing with the group. */
	void leave();
}//interface SharingGroup
