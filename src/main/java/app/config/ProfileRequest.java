/*
 * Sends a new nickname for the app's user in a JSON body and succeeds only on an "ok" result.
 */
package app.config;

import app.core.ValueNode;

/** Sets the nickname of the app's user: POST users/self/update with {"nickname"}. */
public class ProfileRequest extends BaseRequest {
	public final AppHost host;
	public final String nickname;

	public ProfileRequest(AppHost host, String nickname) {
		this.host = host;
		this.nickname = nickname;
		activeHandler = new ParseHandler();
	}

	@Override
	public ValueNode body() {
		JsonValue body = new JsonValue(JsonValue.JSON_OBJECT);
		body.putString("nickname", nickname);
		return body;
	}

	@Override
	public boolean appendPath(StringBuilder url) {
		url.append("users/self/update");
		return true;
	}

	@Override
	public boolean execute() {
		// Nothing is changed locally; a missing or other result reports refusal.
		return "ok".equals(activeHandler.result);
	}

	@Override
	public void cancel() {
		// Replacing the handler clears result, so a cancelled parse cannot later read as ok.
		activeHandler = new ParseHandler();
	}
}
