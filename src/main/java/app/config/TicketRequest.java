package app.config;

import app.core.ValueNode;

/** A request about one ticket; it succeeds when the server answers result "ok". */
public abstract class TicketRequest extends BaseRequest {
	public final AppHost host;
	public final String ticketId;
	public ParseHandler handler;
	/** The access result applied before the request runs (see ApiHelper.applyResult). */
	public ValueNode access;

	public TicketRequest(AppHost host, String ticketId) {
		this.host = host;
		this.ticketId = ticketId;
		activeHandler = handler = new ParseHandler();
	}

	@Override
	public boolean execute() {
		return "ok".equals(handler.result);
	}

	@Override
	public void cancel() {
		activeHandler = handler = new ParseHandler();
	}
}
