package app.sync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.codec.JsonArray;
import app.codec.JsonObject;
import app.feed.FeedDelegate;

import com.welriria.app.TappedApp;

/**
 * Today's events, from the iCalendar feed at the configuration's eventsURL. Each VEVENT starting
 * today becomes a dictionary with eventTitle (SUMMARY), eventDescription (DESCRIPTION),
 * eventDetail (LOCATION), eventLink (URL) and eventImage (IMAGE), in the feed's order. The feed
 * loads through FeedLoader.
 */
public class EventManager implements FeedDelegate {
	public static final String ACTION_EVENTS_UPDATED = TappedApp.packageName + ".eventsUpdated";
	public static int state;

	public static EventManager instance;

	public JsonArray events = new JsonArray();
	public Date lastFetch = new Date(0);

	public static EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}
		return instance;
	}

	public void refresh(boolean force) {
		String url = TappedApp.userSession.config.getString("eventsURL");
		long interval = force ? 0 : AppPrefs.getRefreshInterval("pref_refreshEvents");
		if (WeatherManager.isDue(url, false, lastFetch, interval)) {
			FeedLoader.getInstance().load(url, this);
		}
	}

	@Override
	public void onLoaded(String res, String url) {
		if (res.startsWith("BEGIN:VCALENDAR")) {
			lastFetch = new Date();
			events = parseToday(res, new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
			TappedApp.broadcastAction(ACTION_EVENTS_UPDATED);
		}
	}

	/** The VEVENTs of an iCalendar text whose DTSTART falls on day (yyyyMMdd). */
	public static JsonArray parseToday(String ics, String day) {
		// Unfold continuation lines (a line break followed by a space or tab).
		String[] lines = ics.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n");
		ArrayList<JsonObject> found = new ArrayList<>();
		JsonObject event = null;
		String start = null;
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon);
			String value = line.substring(colon + 1).replace("\\n", "\n").replace("\\,", ",").replace("\\;", ";");
			int semi = name.indexOf(';');
			if (semi >= 0) {
				name = name.substring(0, semi);
			}
			if (line.equals("BEGIN:VEVENT")) {
				event = new JsonObject();
				start = null;
			} else if (event != null && line.equals("END:VEVENT")) {
				if (start != null && start.startsWith(day)) {
					found.add(event);
				}
				event = null;
			} else if (event != null) {
				if (name.equals("DTSTART")) {
					start = value;
				} else if (name.equals("SUMMARY")) {
					event.putString("eventTitle", value);
				} else if (name.equals("DESCRIPTION")) {
					event.putString("eventDescription", value);
				} else if (name.equals("LOCATION")) {
					event.putString("eventDetail", value);
				} else if (name.equals("URL")) {
					event.putString("eventLink", value);
				} else if (name.equals("IMAGE")) {
					event.putString("eventImage", value);
				}
			}
		}
		return new JsonArray(found);
	}
}
