package app.config;

import app.core.ValueNode;
import app.util.Environment;

/**
 * An invite record of a ticket. State 3 waits for the app to deliver it (beginClientSend makes it
 * 5 while it goes out), 4 is delivered and 6 failed.
 */
public class SegmentRecord implements TicketSegment {
	public int type;
	public int state;
	public String code;
	public String kind;
	public String address;
	public String url;
	public String message;
	public String tag;
	public String detail;
	public long time;
	public long lastViewed;
	public int viewers;
	/** The ticket the server made this record for; set once the server has taken it. */
	public ManagedTicket ticket;
	public AppHost session;
	public Environment context;

	@Override public String getCode() { return code; }
	@Override public String getKind() { return kind; }
	@Override public String getAddress() { return address; }
	@Override public String getUrl() { return url; }
	@Override public String getMessage() { return message; }
	@Override public String getTag() { return tag; }
	@Override public String getDetail() { return detail; }
	@Override public long getTime() { return time; }
	@Override public long getLastViewed() { return lastViewed; }
	@Override public int getViewers() { return viewers; }
	@Override public int getState() { return state; }
	@Override public int getType() { return type; }
	@Override public ManagedTicket getOwnerTicket() { return ticket; }

	@Override
	public void setContext(Environment context) {
		this.context = context;
	}

	@Override
	public void bindTo(AppHost session) {
		this.session = session;
	}

	@Override
	public void beginClientSend() {
		state = 5;
	}

	@Override
	public void completeClientSend(boolean sent) {
		state = sent ? 4 : 6;
		// A record the server has taken reports its delivery back (updateRecord skips state 6).
		if (ticket != null) {
			ticket.updateRecord(this);
		}
	}

	/** Takes what the server reports of the record: state, url, viewing and time. */
	@Override
	public void mergeWith(AppHost session, TicketSegment other) {
		state = other.getState();
		url = other.getUrl();
		lastViewed = other.getLastViewed();
		viewers = other.getViewers();
		time = other.getTime();
	}

	/** A copy not yet taken by any ticket. */
	@Override
	public SegmentRecord clone() {
		return copyInto(new SegmentRecord());
	}

	/** copy, given this record's fields through their JSON form. */
	protected <T extends SegmentRecord> T copyInto(T copy) {
		JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
		writeTo(node, 0);
		copy.readFrom(node);
		return copy;
	}

	@Override
	public void writeTo(ValueNode root, int flags) {
		root.putLong("type", type);
		root.putLong("st", state);
		root.putLong("ts", time);
		root.putLong("lv", lastViewed);
		root.putLong("vw", viewers);
		String[] keys = { "code", "kind", "addr", "url", "msg", "tag", "dtl" };
		String[] values = { code, kind, address, url, message, tag, detail };
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				root.putString(keys[i], values[i]);
			}
		}
	}

	@Override
	public void readFrom(ValueNode root) {
		type = (int) root.getLong("type");
		state = (int) root.getLong("st");
		time = root.getLong("ts");
		lastViewed = root.getLong("lv");
		viewers = (int) root.getLong("vw");
		code = root.getString("code");
		kind = root.getString("kind");
		address = root.getString("addr");
		url = root.getString("url");
		message = root.getString("msg");
		tag = root.getString("tag");
		detail = root.getString("dtl");
	}
}
