package app.sync;

/** Touched by the app only through its state. */
public class ServiceConfig {
	public static int state;
}
