package app.config;

import app.model.Element;
import app.util.SafeVector;

/** The accounts linked to the session's user, and the last error in getting them. */
public class GroupStore {
	public SafeVector<Element> accounts = new SafeVector<Element>();
	public ErrorEvent lastError;

	public void setAccounts(SafeVector<Element> accounts) {
		this.accounts = accounts;
		lastError = null;
	}

	public void post(ErrorEvent error) {
		lastError = error;
	}
}
