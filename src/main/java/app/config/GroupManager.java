package app.config;

import app.model.Listener;
import app.model.SharingGroup;
import app.util.ReadOnlyList;

/** The session's groups. */
public interface GroupManager {
	ReadOnlyList<SharingGroup> getGroupsList();
	SharingGroup findGroup(String id);
	boolean addListener(Listener listener);
	boolean removeListener(Listener listener);
	void pause(boolean pause);
	void resume();
	/** The group of that name, followed without joining it. */
	SharingGroup viewGroup(String name);
	boolean isValidName(String name);
}
