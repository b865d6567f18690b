package app.sync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the servers and exported files take them: ISO 8601 times with the local offset (wait
 * times, posted days, GPX and KML points) and plain days for date ranges.
 */
public class DateFormatter {
	public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
	public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** 2024-01-31T09:30:00+01:00 */
	public static String format(Date date) {
		synchronized (isoFormat) {
			return isoFormat.format(date);
		}
	}

	/** 2024-01-31 */
	public static String formatDate(Date date) {
		synchronized (dayFormat) {
			return dayFormat.format(date);
		}
	}

	/** The date of an ISO 8601 time as format writes it, or null when the text is none. */
	public static Date parse(String text) {
		if (text == null)
			return null;
		synchronized (isoFormat) {
			try {
				return isoFormat.parse(text);
			} catch (ParseException ex) {
				return null;
			}
		}
	}
}
