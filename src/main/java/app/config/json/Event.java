package app.config.json;

import app.core.ValueNode;

/** A value met while walking a response. */
public class Event {
	public final ValueNode value;

	public Event(ValueNode value) {
		this.value = value;
	}

	public long longValue() {
		return value.longValue();
	}

	/** The value as text; Java strings can be kept as they are, whatever keep says. */
	public String readString(boolean keep) {
		return value.stringValue();
	}
}
