package app.ticket;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.codec.JsonObject;
import app.sync.ConfigLoader;

import com.welriria.app.TappedApp;

/**
 * A mobile lift ticket added from a mobileticket link. Its code reads PREFIX-BODY-NN-SUFFIX
 * (letters and digits, NN the two-digit sequence); a code of another form leaves ticketCode null.
 * The ticket service is named by the bundled "MobileTicket" property list (urlRoot, resortName).
 */
public class Ticket {
	public static final String ticketsChangedAction = TappedApp.packageName + ".ticketsChanged";
	public static final Pattern CODE_PATTERN = Pattern.compile("^([A-Za-z0-9]+)-([A-Za-z0-9]+)-(\\d{1,2})-([A-Za-z0-9]+)$");
	public static final JsonObject config = loadConfig();
	public static final String resortName = config.getString("resortName") != null ? config.getString("resortName") : TappedApp.appName;

	public String ticketCode;
	public String codePrefix;
	public String codeBody;
	public int sequence;
	public String codeSuffix;
	/** The ticket's details as the ticket service last sent them. */
	public JsonObject data;

	public Ticket(String code) {
		Matcher m = code == null ? null : CODE_PATTERN.matcher(code);
		if (m != null && m.matches()) {
			ticketCode = code;
			codePrefix = m.group(1);
			codeBody = m.group(2);
			sequence = Integer.parseInt(m.group(3));
			codeSuffix = m.group(4);
		}
	}

	public static JsonObject loadConfig() {
		JsonObject c = (JsonObject) ConfigLoader.loadPlist(null, "MobileTicket");
		return c != null ? c : new JsonObject();
	}
}
