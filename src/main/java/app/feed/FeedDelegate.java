package app.feed;

/** Told the text of a feed that FeedLoader loaded from url. */
public interface FeedDelegate {
	void onLoaded(String data, String url) throws Exception;
}
