package app.config;

import app.core.ValueNode;
import app.model.SharingGroup;
import app.model.Member;
import app.util.ReadOnlyList;
import app.util.SafeVector;

/**
 * A group the app's user belongs to: its id, name, state and members. Its listeners hear event 10
 * with 0x10 when members came, 0x20 when members left, 1 when the group became invalid.
 */
public class SessionGroup extends ObservedBase implements SharingGroup {
	public final AppImpl session;
	public final SafeVector<Member> members = new SafeVector<Member>();
	public final String id;
	public String label;
	public int state;

	public SessionGroup(AppImpl session, String id) {
		super("Group");
		this.session = session;
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getState() {
		return state;
	}

	@Override
	public ReadOnlyList<Member> getMembers() {
		return members;
	}

	/** Takes {"name", "state", "members": [{"id", "nickname", "ticket"}]} from the server. */
	public void update(ValueNode item) {
		label = item.getString("name");
		int priorState = state;
		state = (int) item.getLong("state");
		SafeVector<Member> now = new SafeVector<Member>();
		ValueNode list = item.getChild("members");
		for (int i = 0; list != null && i < list.size(); i++) {
			ValueNode member = list.get(i);
			String userId = member.getString("id");
			if (userId == null) {
				continue;
			}
			SessionUser user;
			if (userId.equals(session.users.self.id)) {
				user = session.users.self;
			} else {
				user = session.users.userFor(userId);
				user.update(member, member.getChild("ticket"));
			}
			now.addElement(new GroupMember(user, null));
		}
		int flags = 0;
		for (Member member : members) {
			if (indexOf(now, member) < 0) {
				flags |= 0x20;
			}
		}
		for (Member member : now) {
			if (indexOf(members, member) < 0) {
				flags |= 0x10;
			}
		}
		members.clear();
		members.addAll(now);
		if (flags != 0) {
			events.notify(this, session, 10, flags, this);
		}
		if (state == 1 && priorState != 1) {
			events.notify(this, session, 10, 1, this);
		}
	}

	/** Stops sharing with the group; the following group (no id) is never left. */
	@Override
	public void leave() {
		if (id != null) {
			session.eventStore.requestQueue.enqueue(new LeaveGroupRequest(session, this), true);
		}
	}

	/** A member the session follows comes in (event 10/0x10). */
	public void add(SessionUser user) {
		GroupMember member = new GroupMember(user, null);
		if (indexOf(members, member) < 0) {
			members.addElement(member);
			events.notify(this, session, 10, 0x10, this);
		}
	}

	/** A member the session no longer follows goes (event 10/0x20). */
	public void remove(SessionUser user) {
		int at = indexOf(members, new GroupMember(user, null));
		if (at >= 0) {
			members.removeElementAt(at);
			events.notify(this, session, 10, 0x20, this);
		}
	}

	public static int indexOf(SafeVector<Member> list, Member member) {
		for (int i = 0; i < list.size(); i++) {
			if (list.elementAt(i).getUser() == member.getUser()) {
				return i;
			}
		}
		return -1;
	}
}
