package app.config;

import app.model.SharingUser;
import app.model.Page;
import app.model.Stack;
import app.util.AppContext;
import app.util.Environment;
import app.util.MainHandler;
import app.util.StringUtils;

/**
 * The location-sharing session the app creates (GlympseManager.start): stored settings
 * (ConfigStore), the app's own tickets, the users and groups it follows, and the server task that
 * talks to the sharing API at https://{host}/v2/. Listeners hear its events on the main thread.
 */
public class AppImpl extends ObservedBase implements AppHost, Clock, Navigator, Logger, LogSettings {
	/** Status: created, started (not signed in yet), signed in to the server. */
	public static final int STATUS_CREATED = 0, STATUS_STARTED = 1, STATUS_SIGNED_IN = 2;

	public final AppContext appContext;
	public final ConfigStore settings = new ConfigStore();
	public final MainHandler handler = new MainHandler();
	public final GroupStore groupStore = new GroupStore();
	public final SessionTickets tickets = new SessionTickets(this);
	public final SessionUsers users = new SessionUsers(this);
	public final SessionGroups groups = new SessionGroups(this);
	public final ServerTask server = new ServerTask(this);
	public final SharingConsent consent = new SharingConsent(settings);
	public final EventStore eventStore;
	public int status = STATUS_CREATED;
	public boolean active;
	/** Time between two rounds of the server task (ms); 0 polls only on demand. */
	public long pollInterval;

	public AppImpl(AppContext context, String host, String apiKey, Object options) {
		super("Session");
		appContext = context;
		settings.init(context, "sharing", host, apiKey);
		settings.setListener(this);
		eventStore = new EventStore(this);
		eventStore.requestQueue.runner = server;
	}

	// SharingSession

	@Override
	public void start() {
		if (status != STATUS_CREATED) {
			return;
		}
		status = STATUS_STARTED;
		server.start();
	}

	/** Returns 1 when the session is started and now active (in the foreground), else 0. */
	@Override
	public int setSessionActive(boolean active) {
		if (status == STATUS_CREATED) {
			return 0;
		}
		this.active = active;
		if (active) {
			server.runNow();
		}
		return active ? 1 : 0;
	}

	@Override
	public void setPollInterval(long interval) {
		pollInterval = interval;
		server.schedule();
	}

	@Override
	public boolean isActive() {
		return status != STATUS_CREATED && active;
	}

	@Override
	public long getTime() {
		return System.currentTimeMillis();
	}

	@Override
	public SyncController getSettings() {
		return settings;
	}

	@Override
	public LogSettings getLogSettings() {
		return this;
	}

	@Override
	public UserManager getUsers() {
		return users;
	}

	@Override
	public GroupManager getGroups() {
		return groups;
	}

	@Override
	public GroupStore getGroupStore() {
		return groupStore;
	}

	@Override
	public TicketManager getTicketManager() {
		return tickets;
	}

	/**
	 * Takes a new ticket of the app and asks the server to create it. At the ticket limit the
	 * oldest active ticket is ended first, so the new one replaces it.
	 */
	@Override
	public boolean sendTicket(Page page) {
		if (status == STATUS_CREATED || !(page instanceof HistoryTicket)) {
			return false;
		}
		HistoryTicket ticket = (HistoryTicket) page;
		if (ticket.getSession() != null || !StringUtils.isEmpty(ticket.getId())) {
			return false;
		}
		HistoryTicket oldest = tickets.oldestActive();
		if (tickets.maxTickets > 0 && tickets.countActive() >= tickets.maxTickets && oldest != null) {
			oldest.truncate();
		}
		tickets.add(ticket);
		eventStore.requestQueue.enqueue(new CreateTicketRequest(this, ticket), true);
		return true;
	}

	/**
	 * Answers a request for the app's location: a new ticket with an invite to the requesting
	 * user, handed to the listeners (event 0x200000) to fill in and send.
	 */
	@Override
	public Page handleStack(Stack stack) {
		SharingUser requester = stack.getUser();
		if (requester == null || StringUtils.isEmpty(requester.getName())) {
			return null;
		}
		HistoryTicket reply = new HistoryTicket(false);
		SmsInvite invite = SmsInvite.create(SmsInvite.TYPE_USER, requester.getNickname(), null, requester.getName());
		invite.sendViaSms = true;
		reply.addRecord(invite);
		dispatchEvent(this, 1, 0x200000, new GroupMember(requester, reply));
		return reply;
	}

	/** Follows the user whose invite the URL names (its last path segment is the invite code). */
	@Override
	public boolean openInviteUrl(String url, int flags, Object data) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		String code = url.substring(url.lastIndexOf('/') + 1);
		int query = code.indexOf('?');
		if (query >= 0) {
			code = code.substring(0, query);
		}
		if (StringUtils.isEmpty(code)) {
			return false;
		}
		users.follow(TicketCodes.normalize(code));
		return true;
	}

	@Override
	public MainHandler getHandler() {
		return handler;
	}

	@Override
	public SharingConsent getConsent() {
		return consent;
	}

	/**
	 * A fix of the device (LocationTracker). While the session tracks location, sharing is on
	 * and consented, it joins the trail of the app's newest active ticket and goes to the server.
	 */
	public void track(android.location.Location location) {
		HistoryTicket ticket = tickets.newestActive();
		if (!settings.isLocationTracking() || !settings.isSharePref() || !consent.isGranted() || ticket == null
				|| StringUtils.isEmpty(ticket.getId())) {
			return;
		}
		LocationPoint point = new LocationPoint();
		point.time = location.getTime();
		point.latitude = location.getLatitude();
		point.longitude = location.getLongitude();
		LocationHistory sent = new LocationHistory();
		if (ticket.getDefaultRoute().addIfNewer(point, SessionUser.TRAIL_AGE) && sent.addIfNewer(point, SessionUser.TRAIL_AGE)) {
			eventStore.requestQueue.enqueue(new LocationUploadRequest(this, ticket.getId(), sent), true);
		}
	}

	// AppHost

	@Override
	public Environment getAppContext() {
		return appContext;
	}

	@Override
	public String getProtocolVersion() {
		return "2";
	}

	@Override
	public boolean canScheduleTimers() {
		return status != STATUS_CREATED;
	}

	@Override
	public boolean isSessionOpen() {
		return status == STATUS_SIGNED_IN;
	}

	@Override
	public int getMode() {
		return users.mode;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public Clock getClock() {
		return this;
	}

	@Override
	public EventStore getEventStore() {
		return eventStore;
	}

	@Override
	public Logger getLogger() {
		return this;
	}

	@Override
	public Navigator getNavigator() {
		return this;
	}

	@Override
	public TicketGroup getRootGroup() {
		return tickets;
	}

	@Override
	public TaskRunner getTaskRunner() {
		return server;
	}

	// Navigator

	/** A ticket of a followed user ended: the users drop the tickets that are finished. */
	@Override
	public void refresh() {
		users.dropFinished();
	}

	@Override
	public SharingUser getSelf() {
		return users.self;
	}

	// Logger, LogSettings

	@Override
	public void logEvent(Object source, String category, String action, String label) {
		HistoryLog.log(1, "[" + category + "] " + action + " " + label);
	}

	@Override
	public void setLogLevel(int level, int maxLevel) {
		HistoryLog.minLevel = level;
		HistoryLog.maxLevel = maxLevel;
	}
}
