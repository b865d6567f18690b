package app.sync;

import app.codec.JsonObject;

/**
 * Runs on the main handler after a failed leaderboard call. Errors that stay unhandled show the
 * error text and the path.
 */
public class LeaderboardErrorTask implements Runnable {
	public final LeaderboardManager owner;
	public final JsonObject response;
	public final int code;
	public final String method;
	public final String path;

	public LeaderboardErrorTask(LeaderboardManager manager, JsonObject errorData, int statusCode,
						 String httpMethod, String urlPath) {
		owner = manager;
		response = errorData;
		code = statusCode;
		method = httpMethod;
		path = urlPath;
	}

	@Override
	public void run() {
		String error;
		if (response != null) {
			error = response.getString("error");
		} else {
			error = "Unknown Error";
		}
		boolean handled = false;
		// For a 401, known errors are tried first. After that: GET token errors re-authenticate
		// (the user's token, for the stored profile_id, on user_group paths), a POST to users authenticates,
		// auth user_external_id resends the profile, and anything else re-authenticates when a uid
		// exists.
		if (code == 401) {
			if (LeaderboardManager.handleKnownError(owner, error, code)) {
				handled = true;
			} else {
				if (method.equals("GET") &&
						(error.equals("INVALID_TOKEN") || error.equals("EXPIRED_TOKEN")))
				{
					String assumeMissing = null;
					if (path.contains("user_group")) {
						assumeMissing = ProfileManager.instance.profileStore.getString("profile_id");
					}
					owner.authenticate(assumeMissing);
					handled = true;
				} else if (path.startsWith("users") && method.equals("POST")) {
					owner.authenticate(null);
					handled = true;
				} else if (path.startsWith("auth") && path.contains("user_external_id")) {
					owner.sendProfile(false);
					handled = true;
				} else if ((!path.startsWith("auth") || !path.contains("user_external_id")) && ProfileManager.instance.getUid() != null) {
					owner.reauthenticate();
					handled = true;
				}
			}
		} else if (code == 422 && LeaderboardManager.handleKnownError(owner, error, code)) {
			handled = true;
		}
		if (!handled) {
			returnError(path, error);
		}
	}

	private void returnError(String path, String error) {
		owner.showMessage(code, "Leaderboard Error",
				String.format("%s\n%s", error, path));
	}
}
