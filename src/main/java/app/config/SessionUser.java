package app.config;

import app.core.ValueNode;
import app.data.LocationSample;
import app.model.SharingUser;
import app.model.Page;
import app.platform.AvatarDrawable;
import app.util.StringUtils;

/**
 * A user of the session: the app's own user, or one it follows (through an invite or a group),
 * with the ticket that user shares. Its last location is the newest point of that ticket's trail.
 */
public class SessionUser extends ObservedBase implements SharingUser, TicketGroup {
	/** The holder of a user without an avatar. */
	public static final AvatarDrawable NO_AVATAR = new AvatarDrawable(null);
	/** Points older than this are not taken into a trail (ms). */
	public static final long TRAIL_AGE = 24L * 60 * 60 * 1000;

	public final AppImpl session;
	public final boolean self;
	public String id;
	public String nickname;
	public AvatarDrawable avatar;
	/** The ticket a followed user shares with the app. */
	public HistoryTicket ticket;

	public SessionUser(AppImpl session, boolean self) {
		super("User");
		this.session = session;
		this.self = self;
	}

	@Override
	public String getName() {
		return id;
	}

	@Override
	public String getNickname() {
		return nickname;
	}

	/** A new nickname of the app's own user goes to the server. */
	@Override
	public void setNickname(String nickname) {
		if (StringUtils.equal(this.nickname, nickname)) {
			return;
		}
		this.nickname = nickname;
		if (self && !StringUtils.isEmpty(nickname)) {
			session.eventStore.requestQueue.enqueue(new ProfileRequest(session, nickname), true);
		}
	}

	@Override
	public AvatarDrawable getAvatarHolder() {
		return avatar != null ? avatar : NO_AVATAR;
	}

	@Override
	public void setAvatar(AvatarDrawable avatar) {
		this.avatar = avatar;
	}

	/** The app's own user shows its newest active ticket. */
	@Override
	public Page getTicket() {
		return self ? session.tickets.newestActive() : ticket;
	}

	@Override
	public LocationSample getScan() {
		HistoryTicket shown = (HistoryTicket) getTicket();
		if (shown == null) {
			return null;
		}
		LocationHistory trail = (LocationHistory) shown.getDefaultRoute();
		return trail.locations.items.peekLast();
	}

	/**
	 * Takes what the server tells of the user: nickname, and the ticket shared (HistoryTicket JSON
	 * with its trail under "trail"). Listeners hear 0x40 before a ticket goes and 2 after a new
	 * one came; the ticket's listeners hear 0x80 when its trail grew.
	 */
	public void update(ValueNode user, ValueNode shared) {
		if (user != null && user.containsKey("nickname")) {
			nickname = user.getString("nickname");
		}
		HistoryTicket template = null;
		if (shared != null) {
			template = new HistoryTicket(false);
			template.readFrom(shared);
			if (StringUtils.isEmpty(template.getId())) {
				template = null;
			}
		}
		if (ticket != null && (template == null || !template.getId().equals(ticket.getId()))) {
			removeTicket(ticket);
		}
		if (template == null) {
			return;
		}
		LocationHistory points = new LocationHistory();
		ValueNode trail = shared.getChild("trail");
		if (trail != null) {
			points.readFrom(trail);
		}
		if (ticket == null) {
			ticket = template;
			ticket.attach(session, this);
			events.notify(this, session, 3, 2, this);
		} else {
			ticket.mergeFrom(template, session, true, true);
			if (template.getEndTime() != ticket.getEndTime()) {
				ticket.setTimes(template.getEndTime(), true);
			}
		}
		Coordinates route = ticket.getDefaultRoute();
		int before = route.length();
		route.merge(points, TRAIL_AGE);
		route.detach(null);
		if (route.length() != before) {
			ticket.dispatchEvent(session, 4, 0x80, ticket);
		}
	}

	/** A followed user is dropped with its invite; the app's own user stays. */
	@Override
	public void unfollow() {
		if (!self) {
			session.users.drop(this);
		}
	}

	// TicketGroup

	@Override
	public void notifyChanged() {
		events.notify(this, session, 3, 4, this);
	}

	@Override
	public void onChildRemoved(HistoryTicket ticket, TicketSegment record) {
	}

	@Override
	public void requestCompletion(HistoryTicket ticket) {
		session.server.runNow();
	}

	@Override
	public void removeTicket(HistoryTicket ticket) {
		if (ticket != this.ticket) {
			return;
		}
		events.notify(this, session, 3, 0x40, this);
		this.ticket = null;
		ticket.attach(null, null);
		events.notify(this, session, 3, 8, ticket);
	}
}
