package app.sync;

/** Touched by the app only through its state. */
public class TrailReport {
	public static int state;
}
