package app.config;

import app.util.SafeVector;

/** Requests waiting for the session's server task, oldest first. */
public class RequestQueue {
	public final SafeVector<BaseRequest> pending = new SafeVector<BaseRequest>();
	/** The server task, started at once for an urgent request. */
	public TaskRunner runner;

	public void enqueue(BaseRequest request, boolean urgent) {
		request.urgent = urgent;
		pending.addElement(request);
		if (urgent && runner != null) {
			runner.runNow();
		}
	}

	/** A ticket field update; clearsOnly tells that every field it sends is a clear. */
	public void enqueueUpdate(TicketFieldsRequest request, boolean urgent, boolean clearsOnly) {
		request.clearsOnly = clearsOnly;
		enqueue(request, urgent);
	}
}
