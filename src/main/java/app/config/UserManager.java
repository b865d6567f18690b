package app.config;

import app.model.Frame;

/** The session's users: the local user and the users it follows. */
public interface UserManager {
	Frame getSelf();
	Frame findUser(String id);
	void setMode(int mode);
	void pause(boolean pause);
	void resume();
}
