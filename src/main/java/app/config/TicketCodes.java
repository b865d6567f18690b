package app.config;

public final class TicketCodes {
	/** Ticket codes compare without case or surrounding blanks: " ab12-cd " gives "AB12-CD". */
	public static String normalize(String code) {
		return code.trim().toUpperCase(java.util.Locale.US);
	}
}
