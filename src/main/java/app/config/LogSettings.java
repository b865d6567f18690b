package app.config;

/** Log levels of the sharing session. */
public interface LogSettings {
	void setLogLevel(int level, int maxLevel);
}
