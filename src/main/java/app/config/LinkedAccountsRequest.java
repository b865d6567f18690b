/*
 * Fetches the user's linked accounts from "users/self/linked_accounts" and feeds the streamed
 * parse into the GroupStore. The handler reads time, error and error_detail at depth 2 and result
 * at depth 1. It creates the items vector when an "items" array opens at depth 3. For each item
 * ending at depth 4 it adds an element builder and schedules an ElementTask to fill it. execute
 * stores the items when result is "ok"; otherwise it posts an ErrorEvent with the error text.
 */
package app.config;

import app.config.json.Event;
import app.config.json.ResponseParser;
import app.model.Element;
import app.util.SafeVector;

public class LinkedAccountsRequest extends BaseRequest {
	public LinkedAccountsRequest(AppHost host) {
		session = host;
		activeHandler = handler = new LinkedAccountsHandler();
	}

	@Override
	public boolean execute() {
		GroupStore store = session.getGroupStore();
		
		// Both "ok" and a non-null items list are needed, so a reply with no "items" array goes to
		// the error path.
		if ("ok".equals(handler.result) && handler.items != null) {
			store.setAccounts(handler.items);
			return true;
		}
		else {
			store.post(new ErrorEvent(1, handler.error, handler.errorDetail));
			return false;
		}
	}
	
	@Override
	public void cancel() {
		// A fresh handler drops all partial parse state.
		activeHandler = handler = new LinkedAccountsHandler();
	}
	
	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("users/self/linked_accounts");
		
		return false;
	}
	
	public static class LinkedAccountsHandler extends ParseHandler {
		public SafeVector<Element> items;
		
		public LinkedAccountsHandler() {
			items = null;
		}
		
		@Override
		public boolean handleValue(int depth, Event e) {
			if (2 == depth) {
				if (key.equals("time")) {
					time = e.longValue();
				}
				else if (key.equals("error")) {
					error = e.readString(true);
				}
				else if (key.equals("error_detail")) {
					errorDetail = e.readString(true);
				}
			}
			else if (1 == depth) {
				if (key.equals("result")) {
					result = e.readString(true);
				}
			}
			
			return true;
		}
		
		@Override
		public boolean onItemEnd(int depth) {
			if (4 == depth && items != null) {
				ElementBuilder builder = new ElementBuilder(null);
				builder.kind = 2;
				parser.schedule(new ElementTask(parser, depth, builder));
				// Builders are added as items end, so list order follows response order even
				// though each builder is filled by its scheduled task.
				items.addElement(builder);
			}
			
			return true;
		}
		
		@Override
		public boolean onArrayStart(int depth) {
			if (3 == depth && key.equals("items")) {
				items = new SafeVector<Element>();
			}
			
			return true;
		}
		
		@Override
		public boolean onDocumentEnd(int depth) {
			if (1 == depth) {
				parser.finish();
			}
			
			return true;
		}
	}
	
	public AppHost session;
	
	public LinkedAccountsHandler handler;
}
