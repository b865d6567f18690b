package app.config;

import app.core.ValueNode;
import app.util.KeyedMap;

/** Sends field updates (EventStore) of a ticket: POST tickets/{id}/fields with the array. */
public class TicketFieldsRequest extends TicketRequest {
	public final JsonValue updates;
	/** The updates by field name, when they may stand in for earlier ones. */
	public final KeyedMap<String, ValueNode> fields;
	public boolean clearsOnly;

	public TicketFieldsRequest(AppHost host, String ticketId, JsonValue updates) {
		this(host, ticketId, updates, null);
	}

	public TicketFieldsRequest(AppHost host, String ticketId, JsonValue updates, KeyedMap<String, ValueNode> fields) {
		super(host, ticketId);
		this.updates = updates;
		this.fields = fields;
	}

	@Override
	public ValueNode body() {
		return updates;
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("tickets/").append(ticketId).append("/fields");
		return true;
	}
}
