package app.config;

import app.model.SharingUser;

/** The session's view of the users it shows; the root frame is the local user. */
public interface Navigator {
	void refresh();
	SharingUser getSelf();
}
