package app.config;

/**
 * Reads the session's state from the server (GET), each round of the server task: the app's own
 * user (users/self), its tickets (users/self/tickets), its groups (users/self/groups), and a
 * followed invite (invites/{code}).
 */
public class SyncRequest extends BaseRequest {
	public static final int SELF = 0, TICKETS = 1, GROUPS = 2, INVITE = 3;

	public final AppImpl session;
	public final int kind;
	public final String code;

	public SyncRequest(AppImpl session, int kind, String code) {
		this.session = session;
		this.kind = kind;
		this.code = code;
		activeHandler = new ParseHandler();
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		if (kind == SELF) {
			url.append("users/self");
		} else if (kind == TICKETS) {
			url.append("users/self/tickets");
		} else if (kind == GROUPS) {
			url.append("users/self/groups");
		} else {
			url.append("invites/").append(code);
		}
		return false;
	}

	@Override
	public boolean execute() {
		if (!"ok".equals(activeHandler.result) || response == null) {
			return false;
		}
		if (kind == SELF) {
			session.users.onSelf(response);
		} else if (kind == TICKETS) {
			session.tickets.sync(response.getChild("items"));
		} else if (kind == GROUPS) {
			session.groups.sync(response.getChild("items"));
		} else {
			session.users.onInvite(response);
		}
		return true;
	}

	@Override
	public void cancel() {
		activeHandler = new ParseHandler();
	}
}
