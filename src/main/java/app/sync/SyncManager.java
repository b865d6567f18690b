package app.sync;

/**
 * Touched by the app only when the network comes back, through instance and refresh; nothing in
 * the app creates it, so instance stays null and refresh has nothing to bring up to date.
 */
public class SyncManager {
	public static SyncManager instance;

	public void refresh(boolean force) {
	}
}
