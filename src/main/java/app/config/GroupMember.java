package app.config;

import app.model.SharingUser;
import app.model.Page;
import app.model.Member;

/** A user in a group, or a user with a ticket handed in an event. */
public class GroupMember implements Member {
	public final SharingUser user;
	public final Page page;

	public GroupMember(SharingUser user, Page page) {
		this.user = user;
		this.page = page;
	}

	@Override
	public SharingUser getUser() {
		return user;
	}

	/** The given ticket, else the one the user shares now. */
	@Override
	public Page getPage() {
		return page != null ? page : user.getTicket();
	}
}
