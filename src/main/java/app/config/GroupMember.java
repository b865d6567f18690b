package app.config;

import app.model.Frame;
import app.model.Page;
import app.model.Member;

/** A user in a group, or a user with a ticket handed in an event. */
public class GroupMember implements Member {
	public final Frame user;
	public final Page page;

	public GroupMember(Frame user, Page page) {
		this.user = user;
		this.page = page;
	}

	@Override
	public Frame getFrame() {
		return user;
	}

	/** The given ticket, else the one the user shares now. */
	@Override
	public Page getPage() {
		return page != null ? page : user.getObserver();
	}
}
