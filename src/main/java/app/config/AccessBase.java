package app.config;

/** A task that gets access (a token) for the session before its request runs. */
public class AccessBase {
	public AppHost host;
	public EventDispatcher dispatcher;

	/** The server refused the token: forget it, so the next round signs in again. */
	public void retry() {
		host.getSettings().clearToken();
	}
}
