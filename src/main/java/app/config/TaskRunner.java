package app.config;

/** The session's periodic server task. */
public interface TaskRunner {
	boolean isRunning();
	void runNow();
}
