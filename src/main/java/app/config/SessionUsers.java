package app.config;

import app.core.ValueNode;
import app.model.SharingUser;
import app.util.SafeVector;
import app.util.StringUtils;

/** The session's users: the app's own user, and the users it follows (by invite or group). */
public class SessionUsers implements UserManager {
	public final AppImpl session;
	public final SessionUser self;
	public final SafeVector<SessionUser> list = new SafeVector<SessionUser>();
	/** The invite codes followed, each with the user who shares it once the server told. */
	public final SafeVector<String> invites = new SafeVector<String>();
	public int mode;
	/** While paused the server task does not refresh the followed users. */
	public boolean paused;

	public SessionUsers(AppImpl session) {
		this.session = session;
		self = new SessionUser(session, true);
	}

	@Override
	public SharingUser getSelf() {
		return self;
	}

	@Override
	public SharingUser findUser(String id) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		if (id.equals(self.id)) {
			return self;
		}
		for (SessionUser user : list) {
			if (id.equals(user.id)) {
				return user;
			}
		}
		return null;
	}

	@Override
	public void setMode(int mode) {
		this.mode = mode;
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

	public void follow(String code) {
		if (!invites.contains(code)) {
			invites.addElement(code);
		}
		session.server.runNow();
	}

	/** The user of the given id, added (event 0x800 to the session's listeners) when new. */
	public SessionUser userFor(String id) {
		SessionUser user = (SessionUser) findUser(id);
		if (user == null) {
			user = new SessionUser(session, false);
			user.id = id;
			list.addElement(user);
			session.dispatchEvent(session, 1, 0x800, user);
		}
		return user;
	}

	/** The server's answer about the app's own user: its id and nickname (event 0x20 on change). */
	public void onSelf(ValueNode user) {
		if (user == null) {
			return;
		}
		self.id = user.getString("id");
		String nickname = user.getString("nickname");
		if (!StringUtils.isEmpty(nickname) && !nickname.equals(self.nickname)) {
			self.nickname = nickname;
			session.dispatchEvent(session, 1, 0x20, self);
		}
	}

	/** The server's answer to a followed invite: {"user": {...}, "ticket": {...}}. */
	public void onInvite(ValueNode reply) {
		ValueNode user = (reply == null) ? null : reply.getChild("user");
		if (user == null || StringUtils.isEmpty(user.getString("id"))) {
			return;
		}
		SessionUser shared = userFor(user.getString("id"));
		shared.update(user, reply.getChild("ticket"));
		session.groups.following.add(shared);
	}

	/** Stops following the user: its invite, its ticket and its place in the following group. */
	public void drop(SessionUser user) {
		if (user.ticket != null) {
			invites.removeElement(user.ticket.getCode());
			user.removeTicket(user.ticket);
		}
		list.removeElement(user);
		session.groups.following.remove(user);
		session.dispatchEvent(session, 1, 0x1000, user);
	}

	/** Followed users whose ticket is finished lose it. */
	public void dropFinished() {
		for (SessionUser user : list) {
			if (user.ticket != null && user.ticket.isFinished()) {
				user.removeTicket(user.ticket);
			}
		}
	}
}
