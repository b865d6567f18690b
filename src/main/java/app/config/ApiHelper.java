package app.config;

import app.core.ValueNode;

public final class ApiHelper {
	/** Hands the result of the access request to the request that waited for it. */
	public static void applyResult(TicketRequest request, ValueNode result) {
		request.access = result;
	}

	/** Refuses a missing account value (e-mail, password) before it reaches the sign-in service. */
	public static String checkNotNull(String value) {
		if (value == null) throw new NullPointerException("value must not be null");
		return value;
	}
}
