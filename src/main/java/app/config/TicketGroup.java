package app.config;

/** A container of tickets (the session's own tickets, or a user's). */
public interface TicketGroup {
	void notifyChanged();
	void onChildRemoved(HistoryTicket ticket, TicketSegment record);
	void requestCompletion(HistoryTicket ticket);
	void removeTicket(HistoryTicket ticket);
}
