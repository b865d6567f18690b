package app.config;

/** Records app events (category, action, label) for diagnostics. */
public interface Logger {
	void logEvent(Object source, String category, String action, String label);
}
