package app.config;

import app.model.SharingSession;
import app.util.Environment;

/** The sharing session as its own parts see it (created by AppImpl). */
public interface AppHost extends SharingSession {
	Environment getAppContext();
	String getProtocolVersion();
	boolean canScheduleTimers();
	boolean isSessionOpen();
	int getMode();
	int getStatus();
	Clock getClock();
	EventStore getEventStore();
	Logger getLogger();
	Navigator getNavigator();
	TicketGroup getRootGroup();
	TaskRunner getTaskRunner();
}
