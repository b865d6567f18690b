package app.config;

import app.core.ValueNode;
import app.model.Listener;
import app.model.SharingGroup;
import app.util.ReadOnlyList;
import app.util.SafeVector;

/**
 * The groups of the app's user, after the first one: the following group, without id or name,
 * of the app's user and the users it follows through invites. The session's listeners hear event 1/0x40 once the first groups
 * came; this manager's listeners hear event 9 with 4 for a new group, 8 for a group gone and 0x20
 * after each refresh from the server.
 */
public class SessionGroups implements GroupManager {
	public final AppImpl session;
	public final EventDispatcher events = new EventDispatcher("Groups");
	public final SafeVector<SharingGroup> list = new SafeVector<SharingGroup>();
	public final SessionGroup following;
	public boolean announced;
	/** While paused the server task does not refresh the groups. */
	public boolean paused;

	public SessionGroups(AppImpl session) {
		this.session = session;
		following = new SessionGroup(session, null);
		following.members.addElement(new GroupMember(session.users.self, null));
		list.addElement(following);
	}

	@Override
	public ReadOnlyList<SharingGroup> getGroupsList() {
		return list;
	}

	@Override
	public SharingGroup findGroup(String id) {
		for (SharingGroup group : list) {
			if (group.getId() != null && group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}

	@Override
	public boolean addListener(Listener listener) {
		return events.addListener(listener);
	}

	@Override
	public boolean removeListener(Listener listener) {
		return events.removeListener(listener);
	}

	@Override
	public void pause(boolean pause) {
		paused = pause;
	}

	@Override
	public void resume() {
		paused = false;
		session.server.runNow();
	}

	/** The group of that name when the app's user belongs to it (groups are named by their id). */
	@Override
	public SharingGroup viewGroup(String name) {
		return isValidName(name) ? findGroup(name) : null;
	}

	/** A group name is one word of letters, digits, '-' or '_', no longer than the settings allow. */
	@Override
	public boolean isValidName(String name) {
		return name != null && name.matches("[A-Za-z0-9_-]+") && name.length() <= session.settings.getMaxNameLength();
	}

	/** A group left: it goes from the list (event 9/8). */
	public void remove(SharingGroup group) {
		if (list.removeElement(group)) {
			events.notify(this, session, 9, 8, group);
		}
	}

	/**
	 * Takes the server's list of groups. A new group whose only member is the app's user is
	 * announced with event 10/0x100, so the app can invite others to it.
	 */
	public void sync(ValueNode items) {
		SafeVector<SharingGroup> now = new SafeVector<SharingGroup>();
		now.addElement(following);
		SafeVector<SessionGroup> added = new SafeVector<SessionGroup>();
		for (int i = 0; items != null && i < items.size(); i++) {
			ValueNode item = items.get(i);
			String id = item.getString("id");
			if (id == null) {
				continue;
			}
			SessionGroup group = (SessionGroup) findGroup(id);
			if (group == null) {
				group = new SessionGroup(session, id);
				added.addElement(group);
			}
			group.update(item);
			now.addElement(group);
		}
		SafeVector<SharingGroup> gone = new SafeVector<SharingGroup>();
		for (SharingGroup group : list) {
			if (!now.contains(group)) {
				gone.addElement(group);
			}
		}
		list.clear();
		list.addAll(now);
		if (!announced) {
			announced = true;
			session.dispatchEvent(session, 1, 0x40, null);
		}
		for (SharingGroup group : gone) {
			events.notify(this, session, 9, 8, group);
		}
		for (SessionGroup group : added) {
			events.notify(this, session, 9, 4, group);
			if (group.members.size() == 1 && group.members.elementAt(0).getUser() == session.users.self) {
				group.events.notify(group, session, 10, 0x100, group);
			}
		}
		events.notify(this, session, 9, 0x20, null);
	}
}
