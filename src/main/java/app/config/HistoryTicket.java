/*
 * Holds one ticket's times, records, messages, ETA, route and state. It moves the ticket between
 * numbered states as the clock passes its end times, and it queues server updates through the
 * session's event store. attach binds the ticket to a session and group. After that, setTimes and
 * updateStateForTime drive setState, which starts or cancels the expire timer and, on reaching
 * state 64, schedules completion; both timers post back into updateStateForTime and setCompleted.
 * Mutators such as applyUpdate, clearFields, updateEtaAndRoute and applyTravelMode change local
 * fields first, enqueue requests only once an id is set, and dispatch flag events to listeners and
 * the session. mergeFrom copies a template ticket in, and writeTo and readFrom persist the ticket
 * as a value node.
 */
package app.config;

import app.data.Persistable;
import app.data.Policy;
import app.util.ReadOnlyList;
import app.data.ReadOnlyMap;
import app.core.ValueNode;
import app.model.SharingSession;
import app.model.Place;
import app.model.TicketOwner;
import app.model.SharingUser;
import app.model.Listener;
import app.model.Page;
import app.model.Setting;
import app.model.Version;
import app.support.LogLines;
import app.util.KeyedMap;
import app.util.MainHandler;
import app.util.SafeVector;
import app.util.StringUtils;
import java.util.Enumeration;
import java.util.Vector;

/** Keeps the ticket state: timing, records, messages, timers and the updates sent to the server. */
public class HistoryTicket implements ManagedTicket
{
	/** The session driving the ticket */
	public AppHost session;
	
	/** The ticket id */
	public String  id;
	
	/** Pending ticket id */
	public String  pendingId;
	
	/** The ticket code */
	public String  code;
	
	/** Optional ticket reference */
	public String  ref;

	/** The ticket name */
	public String  name;
	
	/** Optional label */
	public String  label;
	
	/** Ticket owner data */
	public TicketOwner owner;

	/** Optional travel mode */
	public TravelMode travelMode;

	/** Optional policy associated with the ticket */	
	public Policy policy;
	
	/** The ticket destination */
	public Place destination;
	
	/** Optional ticket message */
	public String message;

	/** Ticket records */
	public SafeVector<Version> records;
	
	/** Ticket start time */
	public long startTime;
	
	/** Ticket end time */
	public long endTime;
 
	/** Latest end time, may differ from the confirmed end time */
	public long lastTime;

	/** The ticket duration in milliseconds */
	public long duration;

	/** Default route */
	public Coordinates defaultRoute;
	
	/** The current route to the destination, optional */
	public Coordinates route;
	
	/** estimated time of arrival in ms */
	public long eta;
	
	/** Timestamp when the ETA was set */
	public long etaTimestamp;
	
	/** Set once the ticket has completed */
	public boolean completed;

	/** The response time in milliseconds */
	public long responseTime;

	/** Optional custom ticket messages key-ed by name and grouped by timestamp */
	public KeyedMap<Long,KeyedMap<String,Setting>> messages;
	
	/** Timeout in milliseconds added to the latest record time to compute the deadline */
	public int timeoutMillis;
	
	/** The deadline computed from the records */
	public long deadline;
	
	/** Flag that signifies that we're still before the deadline */
	public boolean withinDeadline;
	
	/** Bitmask of states that block updates */
	public int mask;
	
	/** The reference to the holder page */
	public Page holder;
	
	/** The reference to the ticket group */
	public TicketGroup parent;

	/** The ticket expiration timer */
	public Runnable expireTimer;
	
	/** The ticket completion timer */
	public Runnable completionTimer;
	
	/** The ticket state */
	public int state;

	/** Enabled flag */
	public boolean enabled;
	
	/** Forced flag */
	public boolean forced;
	
	/** Stale flag */
	public boolean stale;
	
	/** True if this is a client ticket */
	public boolean client;
	
	/** Value store and event dispatcher */
	public EventDispatcher core;
	
	/** The clock */
	public Clock clock;
	
	/** The event store used for server updates */
	public EventStore messenger;

/**
 * Starts in state 1, stale and enabled, with a 120000 ms deadline timeout. The mask 992 is
 * 512|256|128|64|32, so applyUpdate and applyTravelMode refuse to run while the state carries any
 * of those bits.
 */
public HistoryTicket(boolean client)
{
	this.client = client;
	this.enabled = true;
	this.stale = true;

	this.state = 1;
	this.records = new SafeVector<Version>();
	this.startTime = 0;
	this.endTime = 0;
	this.lastTime = 0;
	this.duration = 0;
	this.defaultRoute = new LocationHistory();
	this.eta = 0;
	this.etaTimestamp = 0;
	
	this.completed = false;
	this.responseTime = 0;
	this.messages = new KeyedMap<Long,KeyedMap<String,Setting>>();

	// attach replaces this with the session's poll period for non-client tickets, so 120000 only
	// applies while the ticket is detached or a client ticket.
	this.timeoutMillis = 120000;
	this.deadline = 0;
	this.withinDeadline = false;
	
	this.mask = 992;
	this.core = new EventDispatcher("Ticket");
	this.forced = false;
}

/**
 * Takes the session as a parameter rather than reading this.session, so attach can still cancel
 * against the prior session after the field has been cleared. Does nothing when no timer is
 * pending.
 */
public final void cancelCompletionTimer(AppHost session)
{
	if (this.completionTimer != null) {
		HistoryLog.log(1, "[Ticket.cancelCompletionTimer] Cancelled");
		
		MainHandler hand = session.getHandler();
		hand.handler.removeCallbacks(this.completionTimer);
		this.completionTimer = null;
	}
}

@Override
public void setTravelMode(TravelMode travelMode) { this.travelMode = travelMode; };

@Override
public boolean isClient() { return this.client; };

@Override
public String getCode() { return this.code; };

@Override
public boolean isStale() { return this.stale; };

/**
 * Values live in the dispatcher's property store keyed by time; getValue(long) reads them back
 * with the same key.
 */
@Override
public void putValue(long time, Object value) { this.core.properties.put(time, value); };

@Override
public void setMessage(String message) { this.message = message; };

@Override
public void setOwner(TicketOwner owner) 
{
	this.owner = owner; 
	
	// The icon status is refreshed only once the ticket is attached; attach repeats this step, so
	// an owner set before attaching still gets its status.
	if (this.session != null && owner != null) {
		TicketIcon symbol = owner.getIcon();
		symbol.setStatus(this.session.getStatus());
	}
}

/** Returns a cached value for the specified timestamp or <CODE>null</CODE> if the item was not found */
@Override
public Object getValue(long timestamp) { return this.core.properties.get(timestamp); }; 

@Override
public long getStartTime() { return this.startTime; }

@Override
public void addMessage(Setting message)
{
	// Messages are grouped first by their timestamp and then by name. A second message with the
	// same time and name replaces the first, and a new timestamp creates its group on demand.
	Long               ts = message.getTime();
	KeyedMap<String,Setting> hash = this.messages.get(ts);
	
	if (null == hash) {
		hash = new KeyedMap<String,Setting>();
		this.messages.put(ts, hash);
	}
	
	String name = message.getName();
	hash.put(name, message);
}

@Override
public void updateEtaAndRoute(int etaMode, long etaTimestamp, long etaValue, int routeMode, Coordinates route)
{
	if (this.client || !this.enabled || 64 == this.state) return;
	
	// Bit 256 marks an ETA change and 0x200 a route change. A mode of 0 clears the value; a
	// positive mode with a usable value sets it; anything else leaves it as is and adds no bit.
	// For example, etaMode -1 and routeMode 0 give flag 0x200 alone.
	int     flag = 256;
	
	if (0 == etaMode){
		this.eta          = 0;
		this.etaTimestamp = 0;
	} else if (etaMode > 0 && etaValue > 0){
		this.eta          = etaValue;
		this.etaTimestamp = etaTimestamp;
	} else
		flag              = 0;
	
	if (0 == routeMode) {
		this.route  = null;
		flag       |= 0x200;
	}
	else if (routeMode > 0 && route != null) {
		this.route  = route;
		flag       |= 0x200;
	}
		
	// With no session, or when neither part changed, the fields stay updated but no event or
	// request goes out.
	if (null == this.session || flag == 0)
		return;
	
	// Listeners hear about the change even before an id exists; only the server request waits for
	// the id.
	dispatchFlags(this, flag);
	
	// we do not want any server updates before the ticket has an id...
	if(StringUtils.isEmpty(this.id))
		return;
	
	// The update is built from the stored fields, so it carries exactly what was just kept
	// locally.
	EventStore  store = this.messenger;
	long        etaTime = this.etaTimestamp;
	long        etaNow = this.eta;
	Coordinates currentRoute = this.route;
	long        now = store.clock.getTime();
	// cleared stays true only when every included part clears a field; it is passed as the last
	// argument of enqueueUpdate.
	boolean     cleared = true;
	JsonValue   updates = new JsonValue(1);
	KeyedMap<String,ValueNode> fields = new KeyedMap<String,ValueNode>();
	ValueNode   etaNode;
	
	if (0 == etaMode) {
		// Clearing is sent as a field update whose value is an empty JsonValue.
		etaNode = store.fieldUpdate(now, 0L, "eta", new JsonValue());
		Vector elements = updates.items;
		if (elements != null)
			elements.addElement(etaNode);
	} else if (etaMode > 0 && etaNow > 0) {
		etaNode = store.etaUpdate(now, etaTime, etaNow);
		Vector elements = updates.items;
		if (elements != null)
			elements.addElement(etaNode);
		cleared = false;
	} else
		etaNode = null;
	
	if (null != etaNode)
		fields.put("eta", etaNode);
	
	ValueNode routeNode;
	
	if (0 == routeMode) {
		routeNode = store.fieldUpdate(now, 0L, "route", new JsonValue());
		Vector elements = updates.items;
		if (elements != null)
			elements.addElement(routeNode);
	} else if (routeMode > 0 && currentRoute != null) {
		routeNode = store.routeUpdate(now, currentRoute);
		Vector elements = updates.items;
		if (elements != null)
			elements.addElement(routeNode);
		cleared = false;
	} else
		routeNode = null;
	
	if (null != routeNode)
		fields.put("route", routeNode);
	
	// A request is queued only when at least one part was added; the field map lets the queue see
	// each part by name.
	if (updates.size() > 0)
		store.requestQueue.enqueueUpdate(new TicketFieldsRequest(store.host, getId(), updates, fields), false, cleared);
}

@Override
public void clearRecords()
{
	// Removes from the end and re-reads the size after each removal, since removeRecord shrinks
	// the list. erase is false, so no deadline recompute or event is triggered per record.
	int count = this.records.size();
	
	while (count > 0) {
		Version record = this.records.elementAt(count - 1);
		this.removeRecord(record, false);
			
		count = this.records.size();
	}
}

@Override
public boolean containsRecord(Listener needle){ return this.core.hasListener(needle);};

@Override
public String getLabel() { return this.label; };

/**
 * Replaces any pending expire timer, then aims the new one at the nearer boundary still in the
 * future. For example, with now=1000, endTime=5000 and lastTime=3000, the target is 3000 and the
 * delay is 2250. With both times already past, the target is now+50 and the delay is 300.
 */
public final void startExpireTimer(long now)
{
	if (null != this.expireTimer) {
		MainHandler hand = this.session.getHandler();
		hand.handler.removeCallbacks(this.expireTimer);
	}
	
	// The new timer is stored before the scheduling check, so cancelExpireTimer can still find and
	// clear it later.
	this.expireTimer = new ExpireTimer(this);
	
	if (!this.session.canScheduleTimers())
		return;
	
	long factor = this.endTime;
	
	if (factor < now){
		factor = this.lastTime;
		if (factor < now)
			factor = now + 50L;
	}
	else if (this.lastTime >= now && factor >= this.lastTime)
		factor = this.lastTime;
	
	// The extra 250 ms makes the timer fire after the boundary, so updateStateForTime, run from
	// ExpireTimer, sees the time already past it.
	long amount = factor - now + 250L;
	MainHandler hand = this.session.getHandler();
	hand.handler.postDelayed(this.expireTimer, amount);
	
	HistoryLog.log(1, "[Ticket.startExpireTimer] Scheduling timer:" + Long.toString(amount));
}

@Override
public Coordinates getDefaultRoute() { return this.defaultRoute; };

@Override
public long getDuration() 
{ 
	return this.duration;
}

/** Returns the ticket end time */
@Override
public long getEndTime() { return this.endTime; }

@Override
public Coordinates getRoute() { return this.route; }

@Override
public boolean updateRecord(Version record)
{
	if (this.client || !this.enabled || 64 == this.state || !this.records.contains(record))
		return false;
	
	// States 5 and 6 are refused. States 7 and 9 remove the record with erase, which recomputes
	// the deadline. Any other state is sent to the server when possible.
	int state = record.getState();
	
	if (5 == state || 6 == state)
		return false;
	
	if (7 == state || 9 == state) {
		this.removeRecord(record, true);
		return true;
	}
	
	// we do not want any server updates when there is no session or id...
	if (this.session == null || StringUtils.isEmpty(this.id) ) {
		this.removeRecord(record, false);
		return true;
	}
	
	// Records without a code cannot be addressed on the server and are left in place.
	if (StringUtils.isEmpty(record.getCode()))
		return false;
	
	EventStore store = this.messenger;
	store.requestQueue.enqueue(new RecordUpdateRequest(store.host, this, (TicketSegment) record), true);
	
	return true;
}

@Override
public void setLabel(String label) { this.label = label; };

/** Result set of the ticket listeners */
@Override
public ReadOnlyList<Listener> getRecordSet() { return this.core.listeners; }; 

@Override
public TravelMode getTravelMode() { return this.travelMode; }

/** Iterator of messages by timestamp */
@Override
public Enumeration<Long> getMessageTimes() { return this.messages.keys(); }

/**
 * lastTime always follows the timestamp. endTime and duration move only when changeEndTime is set;
 * for example, startTime 1000 and timestamp 4000 give duration 3000.
 */
@Override
public void setTimes(long timestamp, boolean changeEndTime)
{
	boolean changed = this.lastTime != timestamp;
	
	this.lastTime = timestamp;
	
	if (changeEndTime) {
		this.endTime = timestamp;
		if (0 != this.startTime)
			this.duration = timestamp - this.startTime;
	}
	
	if (null == this.session) return;
	
	TicketGroup parent = this.parent;
	
	// The parent group is told only about end-time changes, not about moves of lastTime alone.
	if (parent != null && changeEndTime)
		parent.notifyChanged();
	
	if (!this.client) {
		long now = this.session.getTime();
		// setState starts its own timer whenever the state changes, so the timer is restarted here
		// only when lastTime moved but the state did not, while the state still carries 16, 32 or
		// 2.
		boolean fired = this.updateStateForTime(now);
		
		if (changed && !fired && (this.state & 0x32) != 0)
			this.startExpireTimer(now);
	}
}

@Override
public boolean containsItem(Listener needle){ return this.core.hasListener(needle); };

@Override
public boolean addListener(Listener listener) { return this.core.addListener(listener); }

@Override
public boolean removeListener(Listener listener) { return this.core.removeListener(listener); }

/** Takes the ticket out of the group holding it. */
@Override
public void delete()
{
	if (null != this.parent)
		this.parent.removeTicket(this);
}

@Override
public void setCompleted()
{
	// Only the first call has any effect. The flag is set even when detached, but cancelling
	// timers, events and logging need a session.
	if (this.completed)
		return;
	
	this.completed = true;
	
	if (null == this.session) return;
		
	this.cancelCompletionTimer(this.session);
	
	this.dispatchFlags(this, 67108864);
	
	if(this.client)
		this.session.getNavigator().refresh();
			
	StringBuilder builder = LogLines.newBuilder("[Ticket.setCompleted] Ticket completed: ");
	LogLines.appendAndLog(builder, (this.id != null) ? this.id : "", 1);
}

/** Returns the ticket destination. May be <CODE>null</CODE> */
@Override
public Place getDestination() { return this.destination; };
	
@Override
public long getResponseTime() { return this.responseTime; };

@Override
public long getTotalDuration()
{
	// Prefers the span between the two timestamps when both are known, and otherwise falls back to
	// the stored duration.
	if (0 != this.startTime && 0 != this.endTime)
		return this.endTime - this.startTime;
	
	return this.duration;
}

@Override
public boolean requestCancel()
{
	// Returns true once the cancel request is queued, not when the server has acted on it.
	if (this.client) return false;
	
	if (null == this.session) return false;
	
	if (StringUtils.isEmpty(this.id)) return false;
	
	if (32 == this.state) return false;
	
	EventStore store = this.messenger;
	store.requestQueue.enqueue(new CancelTicketRequest(store.host, this), true);
	
	return true;
}

@Override
public long getRemainingEta()
{
	// Counts down from the moment the ETA was set. For example, eta 600000 set at 1000 and read at
	// session time 61000 gives 540000. The result can go negative once that time is passed.
	// Without a session, or when eta is 0, eta is returned unchanged.
	if (null != this.session && 0 != this.eta){
		long offset = this.session.getTime() - this.etaTimestamp;
		
		return this.eta - offset;
	}
	
	return this.eta;
}

@Override
public boolean applyUpdate(long duration, String message, Place destination)
{
	// The mask test blocks updates in any state carrying bits 32 through 512.
	if (this.client || (this.mask & this.state) != 0 ) return false;
	
	int flag = 0;
	
	// A duration of -1 means unchanged. Any other negative value rejects the whole call before a
	// field changes.
	if (-1 != duration) {
		if (duration < 0) return false;
		
		this.duration = duration;
		flag |= 16;
	}
	
	if (!StringUtils.isEmpty(message)) {
		this.message = message;
		flag |= 0x20;
	}
	
	if (null != destination) {
		this.destination = destination;
		flag |= 0x40;
	}

	// Without a session, the fields are changed locally and the call reports success, with no
	// events or requests.
	if (null == this.session) return true;
		
	if (-1 != duration) {
		if (0 == duration) {
			Logger logger = (Logger) this.session.getLogger();
			logger.logEvent(this, "ticket", "state", "truncated");
		}
		
		// Clamp it to maximum session duration...
		this.duration = Math.min(this.duration, this.session.getSettings().getMaxTicketLength());
		// Only lastTime moves, because changeEndTime is false. For example, with now 10000,
		// duration 60000 and a maximum of 30000, the duration becomes 30000 and lastTime becomes
		// 40000.
		long endTime = this.session.getTime() + this.duration;
		this.setTimes(endTime, false);
	}
	
	// In session mode 2, a new destination also clears ETA and route, adding the same 256|0x200
	// bits that updateEtaAndRoute uses.
	if (null != destination && (this.session.getMode() == 2)) {
		this.eta          = 0;
		this.etaTimestamp = 0;
		this.route        = null;
		flag             |= 0x300;
	}

	// we do not want any server updates before the ticket has an id...
	if(!StringUtils.isEmpty(this.id)) {
		// A zero duration is sent as a truncation; any other set duration is sent as a duration
		// update.
		if (0 == duration) {
			EventStore store = this.messenger;
			store.requestQueue.enqueue(new TruncateTicketRequest(store.host, this), true);
		}
		else if (-1 != duration) {
			EventStore store = this.messenger;
			store.requestQueue.enqueue(new DurationUpdateRequest(store.host, this), true);
		}

		EventStore store = this.messenger;
		JsonValue updates = new JsonValue(1);
		long now = store.host.getClock().getTime();
		
		if (!StringUtils.isEmpty(message)) {
			ValueNode node = store.messageUpdate(now, message);
			Vector elements = updates.items;
			if (elements != null)
				elements.addElement(node);
		}
		
		if (null != destination) {
			ValueNode node = store.destinationUpdate(now, destination);
			Vector elements = updates.items;
			if (elements != null)
				elements.addElement(node);
		}
		
		if (updates.size() > 0)
			store.requestQueue.enqueue(new TicketFieldsRequest(store.host, getId(), updates), true);
	}
	
	// Events go out only when a field changed: listeners get the combined flag, and the session
	// gets its generic update event.
	if (flag != 0) {
		this.dispatchEvent(this.session, 4, flag, this);
		// This is the generic ticket update event...
		this.session.dispatchEvent(this.session, 1, 131072, this);
	}
	
	return true;
}

@Override
public void setResponseTime(long delay){ this.responseTime = delay; }

@Override
public void setMessages(KeyedMap<Long,KeyedMap<String,Setting>> messages){ this.messages = messages; };

@Override
public void setDuration(long duration)
{
	// -1 marks an unset duration
	if (-1 == duration)
		return;
	
	// Negative values other than -1 are stored as 0.
	this.duration = duration < 0 ? 0 : duration;
}

/** Returns the pending ticket id */
@Override
public String getPendingId(){ return this.pendingId; };

/**
 * Routes through applyUpdate with a zero duration, so it obeys the same guards. When attached, it
 * logs a truncated event; once an id exists, it also queues a TruncateTicketRequest.
 */
@Override
public boolean truncate(){ return this.applyUpdate(0, null, null); };

/** Returns a flag that indicates if the ticket is completed or expired past the completion timeout */
@Override
public boolean isFinished()
{
	if (this.completed) return true;
	
	// A ticket in state 64 counts as finished 120000 ms after endTime, using session time or, when
	// detached, the wall clock. With endTime 100000, it is finished once that time passes 220000.
	if (64 == this.state) {
		long expireTime = this.endTime + 120000L;
		long refTime    = null != this.session ? this.session.getTime() : System.currentTimeMillis();
		
		if (expireTime < refTime)
			return true;
	}
	
	return false;
}

@Override
public void setRef(String ref) { this.ref = ref; }

@Override
public KeyedMap<Long,KeyedMap<String,Setting>> getMessages(){ return this.messages; };

@Override
public String getId(){ return this.id; };

/** Returns the forced flag */
@Override
public boolean isForced() { return this.forced; }

@Override
public void attach(AppHost session, TicketGroup parent)
{
	AppHost prior = this.session;
	
	this.session = session;
	this.parent  = parent;
	
	// Records are rebound to the new session, or unbound when the session is null, so they always
	// follow the ticket.
	int count = this.records.size();
	
	for (int index = 0; index < count; index += 1) {
		TicketSegment segment = (TicketSegment) this.records.elementAt(index);
		segment.bindTo(this.session);
	}
	
	if (null == this.session) {
		// this.session is already null here, so timers are cancelled through the prior session's
		// handler, and the messenger is dropped.
		if (null != prior) {
			this.cancelExpireTimer(prior);
			this.cancelCompletionTimer(prior);
		}
		
		this.messenger = null;
		
		return;
	}
	
	if (!this.client) {
		// The state is recomputed from the clock on attach unless bit 2 is set. Only non-client
		// tickets get a clock and messenger.
		if (0 == (this.state & 2))
			this.updateStateForTime(session.getTime());
		
		this.timeoutMillis = session.getSettings().getPollPeriod();
		this.clock         = session.getClock();
		this.messenger     = session.getEventStore();
	}
	
	if(this.owner != null){
		TicketIcon symbol = this.owner.getIcon();
		symbol.setStatus( this.session.getStatus() );
	}
}

@Override
public void setFinishing(boolean started)
{
	// Both branches read this.session, so the ticket must be attached. Starting re-evaluates the
	// state first, so scheduleCompletion sees state 64 if the end time has passed; it does not
	// delegate to the root group.
	if (started) {
		long now = this.session.getTime();
		
		if (!this.client)
			updateStateForTime(now);
		
		this.scheduleCompletion(false, now);
	}
	else
		this.cancelCompletionTimer(this.session);
}

@Override
public TicketOwner getOwner() { return this.owner; }

@Override
public void setStartTime(long timestamp) 
{ 
	// The duration is recomputed only when an end time is known; for example, endTime 9000 and
	// start 3000 give 6000.
	this.startTime    = timestamp;
	
	if (0 != this.endTime)
		this.duration = this.endTime - timestamp;
}

@Override
public void dispatchEvent(SharingSession session, int type, int flag, Object data)
{
	this.core.notify(this, session, type, flag, data);
}

@Override
public void setId(String id) { this.id = id; }

@Override
public void setHolder(Page holder){ this.holder = holder; };

@Override
public String getName(){ return this.name; }

/** Returns a flag that indicates that the ticket carries an open state && is enabled */
@Override
public boolean isActive(){ return (this.state & 0x12) != 0 && this.enabled; }; 

/** Sets the stale flag */
@Override
public void setStale(boolean stale) { this.stale = stale; }

public final void dispatchFlags(Page object, int flags)
{
	// Listeners get type-4 events with the given flags. The session gets flag 8192 with no data
	// for client tickets, and flag 131072 with the object otherwise. this.session must be set.
	this.dispatchEvent(this.session, 4, flags, object);
	
	if (this.client)
		this.session.dispatchEvent(this.session, 1, 8192, null);
	else
		this.session.dispatchEvent(this.session, 1, 131072, object);
}

@Override
public ReadOnlyList<Version> getRecords(){ return this.records; };

@Override
public boolean clearFields(boolean clearMessage, boolean clearDestination)
{
	 if (this.client || !this.enabled || 64 == this.state) return false;
	 
	 int flag = 0;
	 
	 if (clearMessage) {
		 this.message = null;	
		 flag        |= 32;
	 }
	 
	 if (clearDestination) {
		 // Clearing the destination also clears ETA and route through updateEtaAndRoute, which
		 // dispatches and queues its own update separately.
		 this.destination = null;
		 this.updateEtaAndRoute(0, 0, 0, 0, null);
		 flag            |= 0x40;
	 }
	 
	 // Detached tickets change locally and report success without events.
	 if (null == this.session) return true;
	 
	 // we do not want any server updates before the ticket has an id...
	 if( !StringUtils.isEmpty(this.id) ) {
		 EventStore store = this.messenger;
		 long now = store.clock.getTime();
		 JsonValue updates = new JsonValue(1);
		 
		 if (clearMessage) {
			 ValueNode node = store.fieldUpdate(now, 0L, "message", new JsonValue());
			 Vector elements = updates.items;
			 if (elements != null)
				 elements.addElement(node);
		 }
		 
		 if (clearDestination) {
			 ValueNode node = store.fieldUpdate(now, 0L, "destination", new JsonValue());
			 Vector elements = updates.items;
			 if (elements != null)
				 elements.addElement(node);
		 }
		 
		 if (updates.size() > 0)
			 store.requestQueue.enqueue(new TicketFieldsRequest(store.host, getId(), updates), true);
	 }

	 if (flag != 0) {
		 this.dispatchEvent(this.session, 4, flag, this);
		 this.session.dispatchEvent(this.session, 1, 131072, this);
	 }

	 return true;
}

/** Returns a reference to the parent ticket group. */
@Override
public TicketGroup getParent() { return this.parent; };

@Override
public int getState() { return this.state; }

@Override
public void setName(String name) { this.name = name; };

@Override
public void mergeFrom(ManagedTicket template, AppHost session, boolean synchRecords, boolean synchFields)
{
	// Each detected difference ORs a bit into flags, and a single combined event is dispatched at
	// the end.
	int flags = 0;
	
	boolean enabled = template.isEnabled();
	if (enabled != this.enabled) {
		this.enabled = enabled;
		// Plain assignment is enough here, since flags is still 0 at this point.
		flags        = 16777216;
	}
	
	long endTime = template.getEndTime();
	if (endTime != this.endTime) {
		// setTimes moves endTime, lastTime and duration together and may change state and timers.
		this.setTimes(endTime, true);
		flags |= 0x10;
	}

	if (synchRecords) {
		// Existing records are keyed by code, so template records can be matched and whatever is
		// left unmatched can be removed afterwards. Records with empty codes are neither matched
		// nor removed.
		KeyedMap<String, Version>  recordMap = new KeyedMap<String, Version>();
		int                      count = this.records.size();
		
		// Build the original key-ed list...
		for (int index = 0; index < count; index += 1) {
			Version record = this.records.elementAt(index);
			
			String code = record.getCode();
			
			// only add records with non-empty codes...
			if (StringUtils.isEmpty(code))
				continue;
			
			recordMap.put(code, record);
		}
		
		// Iterate over the new list of records...
		SafeVector<Version> records = (SafeVector<Version>) template.getRecords();
		count = records.size();
		
		for (int index = 0; index < count; index += 1) {
			TicketSegment templateRecord = (TicketSegment) records.elementAt(index);
			String  code        = templateRecord.getCode();
			
			// only process records that have non-empty codes...
			if (StringUtils.isEmpty(code))
				continue;
			
			TicketSegment priorRecord  = (TicketSegment) recordMap.get(code);
			
			// No such record, attach a shallow reference to the record...
			if (null == priorRecord)
				this.attachRecord(templateRecord);
			else {
				// The matching local record absorbs the template's data, and its code is taken out
				// of the map so it survives the removal pass.
				priorRecord.mergeWith(session, templateRecord);
				recordMap.remove(code);
			}
		}
		
		// Remove the remaining records that are missing in the template...
		Enumeration<String> strings = recordMap.keys();
		
		while (strings.hasMoreElements()) {
			String code = strings.nextElement();
			Version record = recordMap.get(code);
			
			this.removeRecord(record, false);
		}
		
		// Record times changed, so the deadline is recomputed. Flag 0x4000 is raised whenever
		// records were synchronised, even if nothing differed.
		this.updateDeadline();
		flags |= 0x4000;
	}
		
	if (synchFields) {
		// First check if the message has changed...
		String message = template.getMessage();
		if (!StringUtils.equal(this.message, message)) {
			this.message  = message;
			flags        |= 0x20;
		}
		
		// Check if the ticket destination has changed...
		
		Place dest1 = template.getDestination();
		
		// A null destination in the template clears ours. Otherwise a destination is replaced only
		// when matches reports a difference; owner and travel mode below follow the same pattern.
		if (null == dest1) {
			if (null != this.destination) {
				this.destination  = dest1;
				flags            |= 0x40;
			}
		} 
		else {
			Place dest2 = this.destination;
			
			if (null != dest2) {
				if (!dest1.matches(dest2)) {
					this.destination  = dest1;
					flags            |= 0x40;
				}
			}
			else {
				this.destination  = dest1;
				flags            |= 0x40;
			}
		}
		
		// Check if the owner has changed...
		TicketOwner owner1 = template.getOwner();
		
		if (null == owner1) {
			if (null != this.owner) {
				this.setOwner(owner1);
				flags |= 0x1000000;
			}
		}
		else {
			TicketOwner owner2 = this.owner;
			
			if (null != owner2) {
				if (!owner1.matches(owner2)) {
					this.setOwner(owner1);
					flags |= 0x1000000;
				}
			}
			else {
				this.setOwner(owner1);
				flags |= 0x1000000;
			}
		}
		
		// Check if the travel mode has changed...
		TravelMode  mode1 = template.getTravelMode();
		
		if (null == mode1) {
			if (null != this.travelMode) {
				this.travelMode  = mode1;
				flags           |= 0x400;
			}
		} else {
			TravelMode mode2 = this.travelMode;
			
			if (null != mode2) {
				if (!mode1.matches(mode2)) {
					this.travelMode  = mode1;
					flags           |= 0x400;
				}
			}
			else {
				this.travelMode  = mode1;
				flags           |= 0x400;
			}
		}
		
		// Visibility lives in the messages map, which is replaced below, so here only the flag is
		// raised.
		if (template.isVisible() != this.isVisible())
			flags |= 8;
		
		// Completion only ever moves from false to true; a template that is not completed never
		// reopens this ticket.
		boolean completed = template.isCompleted();
		if (!this.completed && completed != this.completed)
			this.setCompleted();

		// Differences are collected by comparing against the current messages before the map is
		// replaced with the template's. Settings whose value type is 64 go to objects and the rest
		// to clonable; each group raises its own event.
		SafeVector<Setting> clonable = new SafeVector<Setting>();
		SafeVector<Setting> objects = new SafeVector<Setting>();
		long                timestamp;
		Enumeration<Long>   timestamps = template.getMessageTimes();
		Setting             setting1;
		Setting             setting2;
		
		while (timestamps.hasMoreElements()) {
			timestamp = timestamps.nextElement().longValue();
			
			ReadOnlyMap<String,Setting> map1 = template.getMessagesAt(timestamp);
			
			if (null == map1)
				continue;
			
			Enumeration<String> keys = map1.keys();
			
			while (keys.hasMoreElements()) {
				String key = keys.nextElement(); 
				
				setting1 = map1.get(key);
				setting2 = this.findMessage(timestamp, key);
				
				// Unchanged settings are skipped; missing or differing ones are reported.
				if ((null != setting2)  && setting2.getValue().valueEquals(setting1.getValue())) continue;
				
				if (64 == setting1.getValue().type())
					objects.addElement(setting1);
				else
					clonable.addElement(setting1);
			}
		}
		
		// We update the messages overlay...
		
		this.messages = template.getMessages();
		
		if (clonable.size() > 0) {
			SettingsUpdate update = new SettingsUpdate(this, clonable);
			this.dispatchEvent(this.session, 4, 4194304, update);
		}
		
		if (objects.size() > 0) {
			SettingsUpdate update = new SettingsUpdate(this, objects);
			this.dispatchEvent(this.session, 4, 8388608, update);
		}
	}
	
	if (flags != 0) {
		// this.session is used here, not the session parameter, so the ticket must be attached.
		this.dispatchEvent(this.session, 4, flags, this);
		this.session.dispatchEvent(this.session, 1, 131072, this);
	}
}

@Override
public boolean updateDeadline()
{
	// The deadline is the latest record time plus the timeout. For example, times 1000 and 5000
	// with a timeout of 120000 give 125000; with no records, the deadline is the timeout alone.
	// this.clock must be set, which attach does for non-client tickets.
	int count = this.records.size();
	long endTime = 0;
	
	for (int index = 0; index < count; index += 1) {
		Version fragment = this.records.elementAt(index);
		long recordEndTime = fragment.getTime();
		
		if (recordEndTime > endTime)
			endTime = recordEndTime;
	}
	
	this.deadline = endTime + this.timeoutMillis;
	
	boolean on = this.withinDeadline;
	this.withinDeadline = this.clock.getTime() < this.deadline;
	
 	// Returns true only when the within-deadline flag flipped, which lets removeRecord dispatch
 	// only on real changes.
 	return on != this.withinDeadline;
}

@Override
public boolean setState(int state)
{
	int  prior = this.state;
	boolean changed = prior != state;
	
	// Leaving state 32 requires bit 64 or 128 in the new state, leaving 64 requires 128, and
	// leaving 128 requires 256. For example, prior 64 and new 16 give 16 & 0x80 = 0, so the call
	// returns false and nothing changes.
	if (prior == 32) {
		if ((state & 0xc0) == 0)
			return false;
	}
	else if (prior == 64) {
		if ((state & 0x80) == 0)
			return false;
	}
	else if (prior == 128)
		if ((state & 0x100) == 0)
			return false;
	
	this.state = state;
	
	// A change made while detached is stored without timers or events. A repeat of the same state
	// does nothing beyond returning false.
	if (null == this.session || !changed) return changed;
	
	HistoryLog.log(1, LogLines.newBuilder("[Ticket.setState] New state: ").append(Long.toString( this.state) ).toString());
	
	long now = this.session.getTime();
		
	// The parent notification is posted to the handler rather than run inline. A running task
	// runner is kicked at once for attached, open, non-client tickets, and completion is scheduled
	// with delegation to the root group.
	if (64 == state) {
		MainHandler       hand = this.session.getHandler();
		StateNotifier update = new StateNotifier(this);
		
		hand.handler.post( update );
		
		if (!this.client) {
			TaskRunner task = this.session.getTaskRunner();
			
			if (task.isRunning() && this.session.isSessionOpen())
				task.runNow();
		}

		dispatchFlags(this, 2);
		scheduleCompletion(true, now);
		
		if (this.client)
			this.session.getNavigator().refresh();
	
		StringBuilder builder = LogLines.newBuilder("[Ticket.setState] Ticket expired: ");
		LogLines.appendAndLog(builder, (this.id != null) ? this.id : "", 1);
	}
	else if (32 == state) {
		MainHandler hand = this.session.getHandler();
		StateNotifier update = new StateNotifier(this);
		
		hand.handler.post( update );
	}
		
	// Bits 16 and 2 (0x12) are the states isActive treats as open; those and 32, between the two
	// end times, keep an expire timer.
	if (!this.client){
		// Start the expire timer while the state is active or expiring, cancel it otherwise...
		if ((state & 0x32) != 0)
			this.startExpireTimer(now);
		else
			this.cancelExpireTimer(this.session);
	}
	
	return changed;
}

@Override
public boolean isVisible()
{
	// Reads the message stored at timestamp 0 under the key visibility. Without one, the ticket is
	// visible; otherwise it is visible only when the location string equals visible.
	ValueNode value = this.getValue(0, "visibility");
	
	if (null != value)
		value = value.clone();

	if (null == value)
		return true;
	
	String location = value.getString("location");
	
	return StringUtils.equal(location, "visible");
}

@Override
public Page clone()
{
	// The copy is a non-client ticket with no id, code, times or state. Records are cloned through
	// addRecord, so any record it rejects is left out.
	HistoryTicket ticket = new HistoryTicket(false); 
	
	ticket.duration = this.duration;
	
	ticket.message = this.message;
	
	if (null != this.destination)
		ticket.destination = this.destination.clone();
	
	int count = this.records.size();
	
	for (int index = 0; index < count; index += 1) {
		Version record = this.records.elementAt(index);
		ticket.addRecord(record.clone());
	}
	
	return ticket;
}

@Override
public Version findRecord(String code)
{
	// Returns the first record whose code matches exactly, or null for an empty code.
	if (StringUtils.isEmpty(code))
		return null;
	
	int count = this.records.size();
	
	for (int index = 0; index < count; index += 1) {
		Version record = (Version) this.records.elementAt(index);
		
		String otherCode = record.getCode();
		
		if (StringUtils.isEmpty(otherCode))
			continue;
		
		// use exact comparison...
		if (code.equals(otherCode))
			return record;
	}
	
	return null;
}

/** Returns a flag that indicates that the ticket is disabled
 * @see #isEnabled()
 */
@Override
public boolean isDisabled() { return !this.enabled; }

@Override
public AppHost getSession() { return this.session; }

@Override
public void setRoute(Coordinates route) { this.route = route; };

/** Sets the destination for the ticket */
@Override
public void setDestination(Place destination) { this.destination = destination; };

@Override
public void removeMessage(long timestamp, String key)
{
	// Nothing happens when the timestamp has no group, and a group emptied by the removal stays in
	// the map.
	KeyedMap<String,Setting> fields = this.messages.get(timestamp);
	
	if (null != fields)
		fields.remove(key);
}

public final void scheduleCompletion(boolean delegate, long now)
{
	// Nothing is scheduled while a timer is pending, without an id, outside state 64, or once
	// completed.
	if (this.completionTimer != null)
		return;
	
	if (this.id == null || this.state != 64 || this.completed)
		return;

	// Completion is due 120000 ms after endTime. For example, with endTime 100000 and now 150000,
	// delta is 70000 and the timer fires in 70 s; at now 220000 or later, the ticket completes
	// immediately.
	long timeout = this.endTime + 120000L;
	long delta = timeout - now;
			
	if ( delta > 0) {
		// Only enabled non-client tickets ask the root group to request completion, and only when
		// delegate is set.
		if (delegate && !this.client && this.enabled){
			this.session.getRootGroup().requestCompletion(this);
				
			HistoryLog.log(1, "[Ticket.initiateCompletion] Completion initiated");
		}
			
		if (this.session.canScheduleTimers()){
			this.completionTimer = new CompletionTimer(this);
			
			MainHandler hand = this.session.getHandler();
			hand.handler.postDelayed(this.completionTimer, delta);
			
			HistoryLog.log(1, "[Ticket.initiateCompletion] Timer scheduled");
		}
	}
	else this.setCompleted();
}

public Version findRecordByType(int type)
{
	// Returns the first record of the given type, or null; addRecord uses this for its
	// one-per-ticket rules.
	int count = this.records.size();
	
	for (int index = 0; index < count; index += 1) {
		Version record = (Version) this.records.elementAt(index);
		if (record.getType() == type)
			return record;
	}
	
	return null;
}

@Override
public void setEnabled(boolean enabled) { this.enabled = enabled; };

public final void cancelExpireTimer(AppHost session)
{
	if (null != this.expireTimer) {
		HistoryLog.log(1, "[Ticket.cancelExpireTimer] Cancelled");
		
		MainHandler hand = session.getHandler();
		hand.handler.removeCallbacks( this.expireTimer );
		this.expireTimer = null;
	}
}

@Override
public long getEtaTimestamp() { return this.etaTimestamp; };

@Override
public void setPendingId(String pendingId)
{
	// The pending id can only be set while the ticket is detached and has neither id nor code;
	// later calls are ignored silently.
	if(this.session != null || !StringUtils.isEmpty(this.id) || !StringUtils.isEmpty(this.code))
		return;
	
	this.pendingId = pendingId;
}

public Setting findMessage(long timestamp, String key)
{
	KeyedMap<String,Setting> fields = this.messages.get(timestamp);
	
	if (null == fields)
		return null;
	
	return (Setting) fields.get(key);
}

@Override
public boolean updateStateForTime(long now)
{
	// A ticket without an end time is never moved between states here.
	if (0 == this.endTime)
		return false;
	
	long fini = this.endTime;
	long start = this.lastTime;
	
	// The earlier of the two times bounds state 16 and the later bounds state 64, with 32 between
	// them inclusive. For example, with endTime 5000 and lastTime 3000, now 2000 gives 16, 4000
	// gives 32 and 6000 gives 64.
	if (this.lastTime != this.endTime) {
		if (this.lastTime < this.endTime) {
			fini = this.lastTime;
			start = this.endTime;
		}
		
		if (now < fini)
			return this.setState(16);
		else if (now > start)
			return this.setState(64);
		else
			return this.setState(32);
	}
	else {
		// With both times equal, there is no middle band: up to and including endTime gives 16,
		// and after it gives 64.
		if (now <= fini)
			return this.setState(16);
		else
			return this.setState(64);
	}
}

@Override
public void removeRecord(Version record, boolean erase)
{
	TicketSegment segment = (TicketSegment) record;
	// The record is unbound before removal, so it no longer refers to this ticket's session.
	segment.bindTo(null);
	
	this.records.removeElement(segment);
	
	if (null != this.parent)
		this.parent.onChildRemoved(this, segment);
	
	// updateDeadline runs only for erasing removals, and the 16384 event fires only when the
	// within-deadline flag flipped and a session exists.
	if (erase && updateDeadline()) {
		if (null != this.session)
			this.dispatchEvent(this.session, 4, 16384, this);
	}
}

@Override
public void attachRecord(Version record)
{
	// Unlike addRecord, no validation is done; mergeFrom and readFrom rely on this to keep records
	// as given.
	TicketSegment segment = (TicketSegment) record;
	segment.bindTo(this.session);
	this.records.addElement(segment);
}

/**
 * Computed live, unlike the cached withinDeadline flag. Without a clock, time reads as 0, so any
 * positive deadline counts as ahead.
 */
@Override
public boolean isBeforeDeadline(){ return (null != this.clock ? this.clock.getTime() : 0L) < this.deadline; };

/** Returns the user holding the ticket */
@Override
public SharingUser getUser()
{
	// Any parent other than the root group must be a SharingUser, or the cast fails.
	if (null == this.session)
		return null;
	
	// A ticket held by the root group belongs to the navigator's own user.
	if (this.parent == this.session.getRootGroup())
		return this.session.getNavigator().getSelf();
	else {
		return (SharingUser) this.parent;
	}
}

@Override
public ReadOnlyMap<String,Setting> getMessagesAt(long timestamp) { return this.messages.get(timestamp); };

@Override
public void setEta(long timestamp, long value)
{
	// Sets the fields only, with no events or server update, unlike updateEtaAndRoute.
	this.eta          = value;
	this.etaTimestamp = timestamp;
}

@Override
public Policy getPolicy() { return this.policy; }

@Override
public void setForced(boolean forced)
{
	if(this.session != null || !StringUtils.isEmpty(this.id) || !StringUtils.isEmpty(this.code))
		return;
	
	this.forced = forced;
}

@Override
public long getEta() { return this.eta; }

@Override
public void writeTo(ValueNode target, int mode)
{
	// Empty strings are omitted and read back as whatever getString returns for a missing key.
	// Messages, label, policy and forced are not written.
	if (!StringUtils.isEmpty(this.id)) 
		target.putString("id", this.id );
	
	if (! StringUtils.isEmpty(this.code)) 
		target.putString("code", this.code );
	
	if (! StringUtils.isEmpty(this.ref)) 
		target.putString("ref", this.ref );
	
	if (! StringUtils.isEmpty(this.name)) 
		target.putString("name", this.name );
	
	// These keys are always written and are read back by readFrom under the same names.
	target.putBoolean("stal", this.stale);
	target.putLong("sts", this.startTime );
	target.putLong("ets", this.endTime);
	target.putLong("dur", this.duration);
	target.putLong("st", this.state );
	target.putBoolean("cmpl", this.completed);
	target.putLong("lets", this.lastTime);

	if (! StringUtils.isEmpty(this.message)) 
		target.putString("msg", this.message );
	
	// Messages are not serialized...
	
	if (null != this.destination) {
		Persistable dest = (Persistable) this.destination;
		JsonValue node = new JsonValue(2);
		dest.writeTo(node, mode);
		target.put("dst", node);
	}
	
	// Serialize the records...
	int count = this.records.size();
	
	if (count > 0) {
		// Records are written as an array of objects under recs, each serialised by its own
		// writeTo.
		JsonValue nodes = new JsonValue(1);
		
		for (int index = 0; index < count; index += 1)  {
			TicketSegment fragment = (TicketSegment) this.records.elementAt(index);
			Persistable entity = fragment;
			JsonValue node = new JsonValue(2);
			entity.writeTo(node, mode);
			Vector elements = nodes.items;
			if (elements != null)
				elements.addElement(node);
		}
		
		target.put("recs", nodes);
	}
	
	target.putLong("eta", this.eta);
	target.putLong("etaTs", this.etaTimestamp);
	
	if (null != this.route) {
		JsonValue node = new JsonValue(2);
		this.route.writeTo(node, mode);
		target.put("route", node);
	}
	
	if (null != this.owner) {
		JsonValue node = new JsonValue(2);
		this.owner.writeTo(node, mode);
		target.put("owner", node);
	}
	
	// Serialize the travel mode...
	if (null != this.travelMode){
		JsonValue node = new JsonValue(2);
		TravelMode mode2  = this.travelMode;
			
		// The travel mode is written inline as its type plus optional settings.
		node.putLong("type", mode2.type);
		
		ValueNode settings = mode2.settings;
		if(settings != null)
			node.put("settings", settings);
		
		target.put("trMd", node);
	}
}

@Override
public String getMessage() { return this.message; }

@Override
public void setPolicy(Policy policy) { this.policy = policy; }	

/** Returns the completed flag */
@Override
public boolean isCompleted(){ return this.completed; };

@Override
public void setCode(String code) { this.code = code; };

/**
 * Order matters here. setStartTime runs first. setTimes then sets both endTime and lastTime to the
 * stored end and derives duration. setDuration lets the stored duration win unless it is -1, and a
 * stored "lets" restores lastTime. The state is assigned last and directly, so any state setTimes
 * derived is overwritten; a stored 0 reads back as 1, the constructor's value.
 */
@Override
public void readFrom(ValueNode source)
{
	this.id = source.getString("id");
	
	String code = source.getString("code");
	// A present code overwrites id as well, so both end up holding the normalised code.
	if (!StringUtils.isEmpty(code))
		this.id = this.code = TicketCodes.normalize(code);
	
	this.ref         = source.getString("ref");
	this.stale       = source.getBoolean("stal");
	this.completed   = source.getBoolean("cmpl");
	long    startTime  = source.getLong("sts"); 
	long    endTime    = source.getLong("ets");
	long    duration   = source.getLong("dur");
	int     state      = (int) source.getLong("st");
	
	this.setStartTime(startTime);
	this.setTimes(endTime, true);
	this.setDuration(duration);
	if (source.containsKey("lets"))
		this.lastTime = source.getLong("lets");
	this.state = 0 == state ? 1 : state;
	
	this.name =      source.getString("name");
	this.message = source.getString("msg");
	
	ValueNode node = source.getChild("dst");

	if(node != null){
		DestinationCursor dest = new DestinationCursor();
		dest.readFrom(node);
		this.destination = dest;
	}
	
	ValueNode array = source.getChild("recs");
	
	// Records are attached directly, so addRecord's type and tag rules are not applied to stored
	// data.
	if (null != array){
		int count = array.size();
		
		for (int index = 0; index < count; index += 1)  {
			ValueNode temp = array.get(index);
			SegmentRecord entity = new SegmentRecord();
			entity.readFrom(temp);
			this.attachRecord(entity);
		}
	}
	
	this.eta                = source.getLong("eta");
	this.etaTimestamp       = source.getLong("etaTs");
	node              = source.getChild("route");
	
	if(node != null){
		LocationHistory route = new LocationHistory();
		route.readFrom(node);
		this.route = route;
	}
	
	node = source.getChild("owner");

	if(node != null){
		OwnerData symbol = new OwnerData();
		this.owner = symbol;
		symbol.readFrom(node);
	}
	
	node = source.getChild("trMd");
	
	if(node != null){
		TravelMode mode = new TravelMode();
		this.travelMode = mode;
		mode.readFrom(node);
	}
}

@Override
public ValueNode getValue(long timestamp, String key) 
{
	// Returns the value of the message at that time and key, or null when either is missing.
	Setting setting = this.findMessage(timestamp, key);

	if (null == setting)
		return null;
	
	return setting.getValue();
}

@Override
public boolean isEnabled() { return this.enabled; }

@Override
public void markClosed()
{
	// Notifies the parent group and, when attached, dispatches flag 8 to listeners.
	if (null != this.parent)
		this.parent.notifyChanged();
	
	if (null != this.session)
		this.dispatchEvent(this.session, 4, 8, this);
}

@Override
public void applyTravelMode(TravelMode travelMode)
{
	// Uses the same mask test as applyUpdate, so states carrying bits 32 through 512 block it.
	if (this.client || !this.enabled || ((this.mask & this.state) != 0))
		return;
	
	this.travelMode = travelMode;
	
	// we do not want any server updates when there is no session or id...
	if (null == this.session || StringUtils.isEmpty(this.id))
		return;
	
	EventStore store = this.messenger;
	ValueNode value = store.travelModeNode(travelMode);
	long now = store.host.getClock().getTime();
	JsonValue updates = new JsonValue(1);
	ValueNode node = store.fieldUpdate(now, 0L, "travel_mode", value);
	Vector elements = updates.items;
	if (elements != null)
		elements.addElement(node);
	store.requestQueue.enqueue(new TicketFieldsRequest(store.host, this.id, updates), true);
	
	dispatchFlags(this, 1024);
}

@Override
public boolean addRecord(Version record)
{
	// Ended, disabled or client tickets accept no records.
	if (this.client || !this.enabled || 
			(64 == this.state) || 
			(null == record)){
		return false;
	}
	
	boolean valid;
	
	if (this.records.contains(record))
		valid = false;
	else {
		// Only attach unattached records...
		TicketSegment segment = (TicketSegment) record;
		// A record already owned by a ticket is refused.
		if (null == segment.getOwnerTicket()) {
			int type = record.getType();
		
			// Types 4, 5, 9 and 10 are limited to one each and type 6 is unlimited. Types 8 and 11
			// exclude each other, and 8 needs a tag while 11 needs a detail. For example, with a
			// type-11 record present, adding a type-8 record with a tag fails. Any other type
			// needs a non-empty tag not already used by another record.
			switch (type) {
				case 4:
				case 5:
				case 9:
				case 10:	
					// can only have one...
					Version link = this.findRecordByType(type);
					valid = null == link;
				break;
				case 6:
					// can have unlimited...
					valid = true;
				break;
				case 8:
				case 11:
					// can only have one single instance of either of those...
					Version existingEleven = this.findRecordByType(11);
					Version existingEight = this.findRecordByType(8);
					
					valid = null == existingEleven && null == existingEight
							&& (8 != type || !StringUtils.isEmpty(record.getTag()))
							&& (11 != type || !StringUtils.isEmpty(record.getDetail()));
				break;
				default:
					// if the tag is defined, then don't allow the same tag twice...
					String tag = record.getTag();
					
					if (!StringUtils.isEmpty(tag)) {
						Version copy = null;
						
						if (!StringUtils.isEmpty(tag)) {
							int count = this.records.size();
							
							for (int index = 0; index < count; index += 1) {
								Version prior = this.records.elementAt(index);
								
								String otherTag = prior.getTag();
								
								if (StringUtils.isEmpty(otherTag))
									continue;
								
								if (tag.equals(otherTag)) {
									copy = prior;
									break;
								}
							}
						}
						
						valid = null == copy;
				}
				else valid = false;
			}
		}
		else valid = false;
	}
	
	if (!valid) 
		return false;
	
	this.attachRecord(record);
		
	// A detached ticket accepts the record without a context. The messenger hears of it only once
	// an id exists.
	if (null == this.session)
		return true;
	
	record.setContext(this.session.getAppContext());
	
	if (!StringUtils.isEmpty(this.id))
		this.messenger.onRecordAdded(this, (TicketSegment) record);
	
	return true;
}

@Override
public String getTag() 
{
	return null; 
}

@Override
public ValueNode getExtras()
{
	return null;
}

// <editor-fold defaultstate="collapsed" desc="Inner Classes">
public class CompletionTimer implements Runnable
{
	public HistoryTicket ticket;

	public CompletionTimer(HistoryTicket ticket)
	{
		this.ticket = ticket;
	}

	/**
	 * Completes only while the ticket is attached, then clears the reference so scheduleCompletion
	 * can arm a new timer.
	 */
	@Override
	public void run()
	{
		HistoryLog.log(1, "[Ticket.CompletionTimer.run] Fired");
				
		if (null != this.ticket.session){
			this.ticket.setCompleted();
			this.ticket.completionTimer = null;
		}
	}
}

public class ExpireTimer implements Runnable
{
	public HistoryTicket ticket;

	public ExpireTimer(HistoryTicket ticket)
	{
		this.ticket = ticket;
	}

	@Override
	public void run()
	{
		HistoryLog.log(1, "[Ticket.ExpireTimer.run] Fired");
		
		// The reference is cleared before re-evaluating, so a setState triggered here starts a
		// fresh timer. A run before endTime is logged at level 4 but still re-evaluates the state.
		this.ticket.expireTimer = null;
		
		if (null != this.ticket.session) {
			long now = this.ticket.session.getClock().getTime();
			
			if (now < this.ticket.endTime)
				HistoryLog.log(4, "[Ticket.completeExpireTimer] Timer has fired prematurely");
			
			this.ticket.updateStateForTime(now);
		}
	}
}

/** Notifies the parent group of a ticket state change...*/
public static class StateNotifier implements Runnable{
	public HistoryTicket ticket;

	public StateNotifier(HistoryTicket ticket)
	{
		this.ticket = ticket;
	}

	/**
	 * Runs later on the handler. Nothing happens once the session is gone or inactive; otherwise
	 * the parent group is told the ticket changed.
	 */
	@Override
	public void run()
	{
		HistoryTicket ticket = this.ticket;
		SharingSession session = ticket.session;
		
		if(session == null || !session.isActive())
			return;
		
		if(ticket.parent != null){
			ticket.parent.notifyChanged();
		}
	}	
}
// </editor-fold>

}
