package app.config;

/** Sends a ticket's record (invite): POST tickets/{id}/records with its JSON. */
public class RecordUpdateRequest extends TicketRequest {
	public final HistoryTicket ticket;
	public final SegmentRecord record;
	public final JsonValue body = new JsonValue(JsonValue.JSON_OBJECT);

	public RecordUpdateRequest(AppHost host, HistoryTicket ticket, TicketSegment record) {
		super(host, ticket.getId());
		this.ticket = ticket;
		this.record = (SegmentRecord) record;
		record.writeTo(body, 0);
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("tickets/").append(ticketId).append("/records");
		return true;
	}

	/** Once the server has taken the record it belongs to this ticket. */
	@Override
	public boolean execute() {
		if (!super.execute()) {
			return false;
		}
		record.ticket = ticket;
		return true;
	}
}
