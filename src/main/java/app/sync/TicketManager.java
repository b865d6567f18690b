package app.sync;

import java.util.ArrayList;

import app.codec.ConfigValue;
import app.codec.DataString;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.ticket.Ticket;

/**
 * The saved mobile tickets, newest first. Each is kept in the preferences (mobileTickets) as its
 * code with the details last loaded for it.
 */
public class TicketManager {
	public static TicketManager instance;

	public final ArrayList<Ticket> tickets = new ArrayList<>();

	public TicketManager() {
		JsonArray saved = (JsonArray) AppPrefs.readPlist("mobileTickets");
		if (saved != null) {
			for (ConfigValue value : saved) {
				JsonObject entry = (JsonObject) value;
				Ticket ticket = new Ticket(entry.getString("ticketCode"));
				if (ticket.ticketCode != null) {
					ticket.data = (JsonObject) entry.get("data");
					tickets.add(ticket);
				}
			}
		}
	}

	public void save() {
		JsonArray list = new JsonArray();
		for (Ticket ticket : tickets) {
			JsonObject entry = new JsonObject();
			entry.put("ticketCode", new DataString(ticket.ticketCode));
			if (ticket.data != null) {
				entry.put("data", ticket.data);
			}
			list.list.add(entry);
		}
		AppPrefs.savePlist("mobileTickets", list);
	}
}
