package app.sync;

/** Touched by the app only through its state. */
public class SettingsStore {
	public static int state;
}
