/*
 * Holds a travel type and its settings node, read from a JSON object and compared with another
 * mode field by field.
 */
package app.config;

import app.core.ValueNode;

/** How the ticket's owner travels (type) with mode-specific settings. */
public class TravelMode {
	public int type;
	public ValueNode settings;

	public void readFrom(ValueNode root) {
		type = (int) root.getLong("type");
		settings = root.getChild("settings");
	}

	public boolean matches(TravelMode other) {
		if (type != other.type) {
			return false;
		}
		// Two null settings match, one null against one present never matches, and otherwise the
		// nodes compare by value.
		return settings == null ? other.settings == null : other.settings != null && settings.valueEquals(other.settings);
	}
}
