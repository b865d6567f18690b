package app.model;

import app.config.SharingConsent;

import app.config.GroupManager;
import app.config.GroupStore;
import app.config.LogSettings;
import app.config.SyncController;
import app.config.TicketManager;
import app.config.UserManager;
import app.util.MainHandler;

/**
 * The sharing session: settings, users, groups and tickets, with its clock and handler.
 */
public interface SharingSession extends Observer {
	void start();
	int setSessionActive(boolean active);
	void setPollInterval(long interval);
	boolean isActive();
	long getTime();
	SyncController getSettings();
	LogSettings getLogSettings();
	UserManager getUsers();
	GroupManager getGroups();
	GroupStore getGroupStore();
	TicketManager getTicketManager();
	boolean sendTicket(Page ticket);
	/**
	 * Produces a Page from the given Stack.
	 */
	Page handleStack(Stack stack);
	/** Follows the location shared through an invite URL. */
	boolean openInviteUrl(String url, int flags, Object data);
	MainHandler getHandler();
	SharingConsent getConsent();
}// interface SharingSession
