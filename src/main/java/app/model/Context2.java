package app.model;

import app.config.Bounds;
import app.config.DriveMirrorManager;
import app.config.Fare;
import app.config.GroupStore;
import app.config.Ledger;
import app.config.Location;
import app.config.Lock;
import app.config.Profile;
import app.config.Quota;
import app.config.Route;
import app.config.Schedule;
import app.config.Seat;
import app.config.Tariff;
import app.config.TicketManager;
import app.config.UserSession;
import app.config.Zone;
import app.handler.MainHandler;
import app.handler.Scheduler;

/**
 * The widest Observer here: identity strings, many config services, handlers and lifecycle state.
 */
public interface Context2 extends Observer {
	String getRegion();
	long getId();
	String getTag();
	String getCode();
	String getSource();
	String getPath();
	String getHost();
	UserSession getSession();
	/**
	 * Applies a Version from a source at an index and reports success as a boolean.
	 */
	boolean apply(String source, int index, Version node);
	boolean isBusy();
	boolean isReady();
	Location getLocation();
	Lock getLock();
	Route getRoute();
	void setPage(Page page);
	GroupStore getGroupStore();
	Fare getFare();
	boolean isRunning();
	int getPriority();
	boolean isValid();
	Zone getZone();
	boolean isAllowed(String url);
	Profile getProfile();
	boolean accepts(Page page);
	/**
	 * Returns an Observer opened from a string and an int; close ends the context itself.
	 */
	Observer open(String string, int i);
	void close();
	/**
	 * Produces a Page from the given Stack.
	 */
	Page resolve(Stack stack);
	void setLimit(int i);
	int getRank();
	long getStartTime();
	int getRetries();
	void setTimeout(long l);
	int count(boolean b);
	Ledger getLedger();
	/**
	 * reset and close are separate calls from open; isClosed and isRunning report the resulting
	 * state.
	 */
	void reset();
	Schedule getSchedule();
	TicketManager getTicketManager();
  DriveMirrorManager getMirror();
	Bounds getBounds();
	boolean isEnabled();
	Seat getSeat();
	Scheduler getScheduler();
	Tariff getTariff();
	Quota getQuota();
	boolean isClosed();
	MainHandler getHandler();
	void bind(String lid, String string);
}// interface Context2
