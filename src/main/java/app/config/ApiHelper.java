package app.config;

import app.core.ValueNode;

public final class ApiHelper {
	/** Hands the result of the access request to the request that waited for it. */
	public static void applyResult(TicketRequest request, ValueNode result) {
		request.access = result;
	}
}
