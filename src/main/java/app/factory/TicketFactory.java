package app.factory;

import app.config.HistoryTicket;
import app.config.SmsInvite;
import app.model.Place;
import app.model.Page;
import app.model.Version;

/** Makes the tickets and invites the app sends through the sharing session. */
public class TicketFactory {
	/** A new ticket of the given duration (ms), message and destination, not yet sent. */
	public static Page createTicket(int duration, String message, Place destination) {
		HistoryTicket ticket = new HistoryTicket(false);
		ticket.applyUpdate(duration, message, destination);
		return ticket;
	}

	/** A new invite of the given type to a recipient's address, for the app to send. */
	public static Version createInvite(int type, String name, String address) {
		return SmsInvite.create(type, name, null, address);
	}
}
