package app.sync;

/** Touched by the app only through its state. */
public class PrefsCache {
	public static int state;
}
