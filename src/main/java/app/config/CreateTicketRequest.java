package app.config;

import app.core.ValueNode;
import app.model.Version;
import app.util.SafeVector;

/**
 * Creates a new ticket of the app: POST users/self/create_ticket with the ticket's JSON
 * (HistoryTicket.writeTo: duration, message, records). The server answers with the ticket as it
 * made it: id and code, times, and each record (in the order sent) with its code, url and state.
 */
public class CreateTicketRequest extends BaseRequest {
	public final AppHost host;
	public final HistoryTicket ticket;

	public CreateTicketRequest(AppHost host, HistoryTicket ticket) {
		this.host = host;
		this.ticket = ticket;
		activeHandler = new ParseHandler();
	}

	@Override
	public ValueNode body() {
		JsonValue body = new JsonValue(JsonValue.JSON_OBJECT);
		ticket.writeTo(body, 0);
		return body;
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("users/self/create_ticket");
		return true;
	}

	/**
	 * A refused ticket leaves the session. A made one takes its id, code and times; its records
	 * in state 3 are then for the app to send (event 0x1000).
	 */
	@Override
	public boolean execute() {
		if (!"ok".equals(activeHandler.result) || response == null) {
			ticket.delete();
			return false;
		}
		HistoryTicket made = new HistoryTicket(false);
		made.readFrom(response);
		ticket.setId(made.getId());
		ticket.setCode(made.getCode());
		ticket.setStartTime(made.getStartTime());
		ticket.setTimes(made.getEndTime(), true);
		SafeVector<Version> mine = ticket.records;
		SafeVector<Version> theirs = made.records;
		for (int i = 0; i < mine.size() && i < theirs.size(); i++) {
			SegmentRecord record = (SegmentRecord) mine.elementAt(i);
			SegmentRecord reply = (SegmentRecord) theirs.elementAt(i);
			record.code = reply.code;
			record.mergeWith(host, reply);
			record.ticket = ticket;
		}
		ticket.dispatchFlags(ticket, 0x1000);
		return true;
	}

	@Override
	public void cancel() {
		activeHandler = new ParseHandler();
	}
}
