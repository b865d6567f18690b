/*
 * Asks the server to end a ticket at once; the ticket's id, taken at construction, goes into the
 * path.
 */
package app.config;

/** Ends a ticket now: POST tickets/{id}/cancel. */
public class CancelTicketRequest extends TicketRequest {
	public CancelTicketRequest(AppHost host, HistoryTicket ticket) {
		super(host, ticket.getId());
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("tickets/").append(ticketId).append("/cancel");
		return true;
	}
}
