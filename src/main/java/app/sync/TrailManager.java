package app.sync;

/** The trail status feed's default refresh interval (pref_refreshTrails). */
public class TrailManager {
	public static final long defaultRefreshInterval = 15 * 60000L;
}
