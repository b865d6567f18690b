package app.config;

import app.model.SharingUser;

/** The session's users: the local user and the users it follows. */
public interface UserManager {
	SharingUser getSelf();
	SharingUser findUser(String id);
	void setMode(int mode);
	void pause(boolean pause);
	void resume();
}
