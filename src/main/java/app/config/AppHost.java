package app.config;

import app.model.Context2;
import app.util.Environment;

/** The sharing session as its own parts see it (created by AppImpl). */
public interface AppHost extends Context2 {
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
