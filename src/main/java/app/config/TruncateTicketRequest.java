package app.config;

/** Cuts a ticket's remaining time to zero: POST tickets/{id}/truncate. */
public class TruncateTicketRequest extends TicketRequest {
	public TruncateTicketRequest(AppHost host, HistoryTicket ticket) {
		super(host, ticket.getId());
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("tickets/").append(ticketId).append("/truncate");
		return true;
	}
}
