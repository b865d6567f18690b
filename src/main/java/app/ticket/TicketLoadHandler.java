package app.ticket;

import app.codec.ConfigValue;
import app.codec.JsonObject;
import app.codec.PlistParser;
import app.sync.ConfigLoader;
import app.sync.NetworkClient;
import app.sync.TicketManager;

import com.welriria.app.TappedApp;

/**
 * Takes the ticket service's reply for one ticket (a JSON or property-list dictionary), keeps it
 * as the ticket's data, saves the tickets and tells their screens.
 */
public class TicketLoadHandler extends NetworkClient.ResultCallback {
	public final Ticket ticket;
	public final String url;

	public TicketLoadHandler(Ticket ticket, String url) {
		this.ticket = ticket;
		this.url = url;
	}

	@Override
	public void onResult(Object result) {
		String text = (String) result;
		try {
			ConfigValue value = ConfigLoader.isJson(text) ? ConfigLoader.parseJson(text) : PlistParser.parse(text.getBytes());
			if (value instanceof JsonObject) {
				ticket.data = (JsonObject) value;
				TicketManager.instance.save();
				TappedApp.broadcastAction(Ticket.ticketsChangedAction);
			}
		} catch (Exception e) {
			onError(e);
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
