/*
 * Lets a callback report the outcome of a TicketRequest through the stored host and dispatcher. On
 * success the response is applied and dispatched. An "invalid_access" error retries the task, and
 * any other error notifies failure.
 */
package app.config;

import app.core.ValueNode;

public class AccessTask extends AccessBase {
	public AccessTask(AppHost a, 
			EventDispatcher d, 
			TicketRequest o) {
		host = a;
		dispatcher = d;
		delegate = o;
	}
	
	public static class AccessCallback extends Callback<AccessTask> {
		public AccessCallback(AccessTask t) {
			task = t;
		}
		
		@Override
		public void onSuccess(Request r, ValueNode r2) {
			AccessTask task = this.task;
			ApiHelper.applyResult(task.delegate, r2);
			// Only after applyResult has filled the request is it passed as the event parameter.
			task.dispatcher.dispatch(task.host, 22, 2048, task.delegate);
		}
		
		@Override
		public void onError(Request r, String m) {
			AccessTask task = this.task;
			
			if (m.equals("invalid_access")) {
				task.retry();
			}
			else {
				task.dispatcher.notifyFailed(task.delegate);
			}
		}
	}
	
	public TicketRequest delegate;
}
