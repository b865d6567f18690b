package app.sync;

/** Touched by the app only through its state. */
public class NewsFeed {
	public static int state;
}
