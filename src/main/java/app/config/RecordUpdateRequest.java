package app.config;

import app.core.ValueNode;
import app.util.StringUtils;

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

	@Override
	public ValueNode body() {
		return body;
	}

	/**
	 * Once the server has taken the record it belongs to this ticket, with the code, url and state
	 * the server gave it; a record in state 3 is then for the app to send (event 0x1000).
	 */
	@Override
	public boolean execute() {
		if (!super.execute()) {
			return false;
		}
		record.ticket = ticket;
		if (response != null) {
			SegmentRecord reply = new SegmentRecord();
			reply.readFrom(response);
			if (!StringUtils.isEmpty(reply.code)) {
				record.code = reply.code;
			}
			record.mergeWith(host, reply);
			if (ticket.getSession() != null) {
				ticket.dispatchFlags(ticket, 0x1000);
			}
		}
		return true;
	}
}
