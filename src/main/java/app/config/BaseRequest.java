package app.config;

import app.core.ValueNode;

/** A request to the sharing server, run by the session's server task. */
public abstract class BaseRequest implements Request {
	/** The handler the response is parsed into. */
	public ParseHandler activeHandler;

	/** Set when the request should not wait for the next round of the server task. */
	public boolean urgent;

	/** The "response" object of the server's reply, set before execute. */
	public ValueNode response;

	/** The JSON body sent with the request, or null for none. */
	public ValueNode body() {
		return null;
	}

	/** Appends the path below the API base URL; returns true when the request sends a body. */
	public abstract boolean appendPath(StringBuilder url);

	/** Applies the parsed response; returns false when the server refused the request. */
	public abstract boolean execute();

	/** Drops what a partial parse collected. */
	public abstract void cancel();
}
