package app.config;

import app.core.ValueNode;

/** Adds the device's newest points to a ticket's trail: POST tickets/{id}/locations {"locs"}. */
public class LocationUploadRequest extends TicketRequest {
	public final JsonValue body = new JsonValue(JsonValue.JSON_OBJECT);

	public LocationUploadRequest(AppHost host, String ticketId, LocationHistory points) {
		super(host, ticketId);
		points.writeTo(body, 0);
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("tickets/").append(ticketId).append("/locations");
		return true;
	}

	@Override
	public ValueNode body() {
		return body;
	}
}
