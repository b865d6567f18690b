/*
 * A FeedLoader.FeedCallback subclass that adds nothing and overrides no callbacks.
 */
package app.sync;

public class FeedTask extends FeedLoader.FeedCallback { }
