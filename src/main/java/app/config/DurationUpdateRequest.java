/*
 * Sends a ticket's new duration to the server as a query parameter of the path.
 */
package app.config;

/** Sets a ticket's duration (ms): POST tickets/{id}/duration?duration=. */
public class DurationUpdateRequest extends TicketRequest {
	public final long duration;

	public DurationUpdateRequest(AppHost host, HistoryTicket ticket) {
		super(host, ticket.getId());
		// The duration is read once here, so a later change to the ticket needs a new request.
		duration = ticket.getDuration();
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("tickets/").append(ticketId).append("/duration?duration=").append(duration);
		return true;
	}
}
