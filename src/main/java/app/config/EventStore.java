/*
 * Builds the JSON updates of a ticket's fields (eta, route, message, destination), each wrapped by
 * fieldUpdate with a time, property id and name, and queues a record upload when a record is
 * added; the clock comes from the host once.
 */
package app.config;

import app.core.ValueNode;
import app.model.Place;

/** Builds the ticket field updates sent to the server and queues their requests. */
public class EventStore {
	public final AppHost host;
	public final Clock clock;
	public final RequestQueue requestQueue = new RequestQueue();

	public EventStore(AppHost host) {
		this.host = host;
		this.clock = host.getClock();
	}

	/** One update: {"t": time, "pid": property id, "n": field name, "v": value}. */
	public ValueNode fieldUpdate(long now, long propertyId, String name, ValueNode value) {
		JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
		node.putLong("t", now);
		node.putLong("pid", propertyId);
		node.putString("n", name);
		node.put("v", value);
		return node;
	}

	public ValueNode etaUpdate(long now, long etaTimestamp, long eta) {
		JsonValue value = new JsonValue(JsonValue.JSON_OBJECT);
		value.putLong("eta", eta);
		value.putLong("eta_ts", etaTimestamp);
		// Every shortcut passes property id 0; e.g. etaUpdate(t, ts, 300) gives
		// {"t":t,"pid":0,"n":"eta","v":{"eta":300,"eta_ts":ts}}.
		return fieldUpdate(now, 0L, "eta", value);
	}

	public ValueNode routeUpdate(long now, Coordinates route) {
		JsonValue value = new JsonValue(JsonValue.JSON_OBJECT);
		route.writeTo(value, 0);
		return fieldUpdate(now, 0L, "route", value);
	}

	public ValueNode messageUpdate(long now, String message) {
		return fieldUpdate(now, 0L, "message", new JsonValue(message));
	}

	public ValueNode destinationUpdate(long now, Place destination) {
		JsonValue value = new JsonValue(JsonValue.JSON_OBJECT);
		destination.writeTo(value, 0);
		return fieldUpdate(now, 0L, "destination", value);
	}

	public ValueNode travelModeNode(TravelMode mode) {
		JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
		node.putLong("type", mode.type);
		// Settings are added only when present, so a mode without them sends just its type.
		if (mode.settings != null) {
			node.put("settings", mode.settings);
		}
		return node;
	}

	public void onRecordAdded(HistoryTicket ticket, TicketSegment record) {
		// Queued as urgent, so the server task runs at once when a runner is set.
		requestQueue.enqueue(new RecordUpdateRequest(host, ticket, record), true);
	}
}
