package app.config;

import app.core.ValueNode;
import app.model.Page;
import app.util.ReadOnlyList;
import app.util.SafeVector;
import app.util.StringUtils;

/** The app's own tickets in the session (its root ticket group). */
public class SessionTickets implements TicketManager, TicketGroup {
	public final AppImpl session;
	public final SafeVector<Page> list = new SafeVector<Page>();
	/** The most tickets active at once, 0 for no limit. */
	public int maxTickets;
	/** Set once the server has told which tickets the app has. */
	public boolean loaded;

	public SessionTickets(AppImpl session) {
		this.session = session;
	}

	@Override
	public ReadOnlyList<Page> getTicketList() {
		return list;
	}

	@Override
	public void setMaxTickets(int max) {
		maxTickets = max;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	public void add(HistoryTicket ticket) {
		list.addElement(ticket);
		ticket.attach(session, this);
		session.dispatchEvent(session, 1, 0x8000, ticket);
	}

	@Override
	public ManagedTicket findTicket(String id) {
		return find(id);
	}

	public HistoryTicket find(String id) {
		for (Page page : list) {
			if (id != null && id.equals(((HistoryTicket) page).getId())) {
				return (HistoryTicket) page;
			}
		}
		return null;
	}

	public int countActive() {
		int count = 0;
		for (Page page : list) {
			if (page.isActive()) {
				count++;
			}
		}
		return count;
	}

	public HistoryTicket oldestActive() {
		for (Page page : list) {
			if (page.isActive()) {
				return (HistoryTicket) page;
			}
		}
		return null;
	}

	public HistoryTicket newestActive() {
		for (int i = list.size(); --i >= 0;) {
			if (list.elementAt(i).isActive()) {
				return (HistoryTicket) list.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * Takes the server's list of the app's tickets (HistoryTicket JSON): known ones are merged,
	 * new ones added, and ones the server no longer has are removed.
	 */
	public void sync(ValueNode items) {
		SafeVector<HistoryTicket> seen = new SafeVector<HistoryTicket>();
		for (int i = 0; items != null && i < items.size(); i++) {
			HistoryTicket template = new HistoryTicket(false);
			template.readFrom(items.get(i));
			HistoryTicket ticket = find(template.getId());
			if (ticket == null) {
				add(template);
				seen.addElement(template);
				continue;
			}
			seen.addElement(ticket);
			ticket.mergeFrom(template, session, true, true);
			if (template.getEndTime() != ticket.getEndTime()) {
				ticket.setTimes(template.getEndTime(), true);
			}
		}
		for (Object page : list.toArray()) {
			HistoryTicket ticket = (HistoryTicket) page;
			if (!StringUtils.isEmpty(ticket.getId()) && !seen.contains(ticket)) {
				removeTicket(ticket);
			}
		}
		loaded = true;
	}

	// TicketGroup

	@Override
	public void notifyChanged() {
		session.dispatchEvent(session, 1, 0x20000, null);
	}

	/** The ticket keeps the rest of its records; the list itself is unchanged. */
	@Override
	public void onChildRemoved(HistoryTicket ticket, TicketSegment record) {
	}

	/** An expired ticket: the next round of the server task learns whether it is complete. */
	@Override
	public void requestCompletion(HistoryTicket ticket) {
		session.server.runNow();
	}

	@Override
	public void removeTicket(HistoryTicket ticket) {
		if (list.removeElement(ticket)) {
			ticket.attach(null, null);
			session.dispatchEvent(session, 1, 0x10000, ticket);
		}
	}
}
