package app.config;

import app.model.Setting;
import app.util.SafeVector;

/** The event data telling which of a ticket's timed settings changed. */
public class SettingsUpdate {
	public final HistoryTicket ticket;
	public final SafeVector<Setting> settings;

	public SettingsUpdate(HistoryTicket ticket, SafeVector<Setting> settings) {
		this.ticket = ticket;
		this.settings = settings;
	}
}
