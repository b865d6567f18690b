package app.sync;

/** Touched by the app only through its state. */
public class SnowReport {
	public static int state;
}
