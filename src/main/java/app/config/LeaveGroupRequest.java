/*
 * Asks the server to stop sharing with a group and, on an "ok" result, removes the group from the
 * session's groups.
 */
package app.config;

/** Stops sharing with a group: POST groups/{id}/leave; the group then leaves the session. */
public class LeaveGroupRequest extends BaseRequest {
	public final AppImpl session;
	public final SessionGroup group;

	public LeaveGroupRequest(AppImpl session, SessionGroup group) {
		this.session = session;
		this.group = group;
		activeHandler = new ParseHandler();
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("groups/").append(group.id).append("/leave");
		return true;
	}

	@Override
	public boolean execute() {
		// Any other result, including none, leaves the group in the session and reports refusal.
		if (!"ok".equals(activeHandler.result)) {
			return false;
		}
		session.groups.remove(group);
		return true;
	}

	@Override
	public void cancel() {
		// A fresh handler drops a half-read result, so it cannot count as ok.
		activeHandler = new ParseHandler();
	}
}
