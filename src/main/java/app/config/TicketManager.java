/*
 * Lists the session's own tickets, caps how many it keeps, and finds one by id.
 */
package app.config;

import app.model.Page;
import app.util.ReadOnlyList;

/** The session's own tickets. */
public interface TicketManager {
	ReadOnlyList<Page> getTicketList();
	void setMaxTickets(int max);
	boolean isLoaded();
	ManagedTicket findTicket(String id);
}
