package app.codec;

/**
 * The time base of track point records: seconds since 1 January 2001 UTC, the same base that
 * DateValue.toDate reads, so a record's time turns back into a Date without conversion.
 */
public final class TimeValue {
	/** Seconds from 1 January 1970 to 1 January 2001, both UTC. */
	public static final double REFERENCE_OFFSET = 978307200.0;

	/** Converts epoch milliseconds (as Location.getTime gives) to seconds since 2001. */
	public static double toTimeValue(long epochMillis) {
		return epochMillis / 1000.0 - REFERENCE_OFFSET;
	}
}
