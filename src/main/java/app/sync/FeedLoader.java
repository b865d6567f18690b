package app.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import app.feed.FeedDelegate;

import com.welriria.app.TappedApp;

/**
 * Loads feeds (iCalendar, XML, JSON) as text, one load per url at a time, and hands each loaded
 * text to the FeedDelegates waiting on that url (through FeedLoadTask). A feed's results hold its
 * url, its delegates, and after a load its data and lastUpdate.
 */
public class FeedLoader {
	/** The HTML space entity, which XML does not define; FeedLoadTask turns it into a space. */
	public static final Pattern pattern = Pattern.compile("&nbsp;");

	public static FeedLoader instance;

	public final HashMap<String, HashMap<String, Object>> feeds = new HashMap<>();

	public static FeedLoader getInstance() {
		if (instance == null) {
			instance = new FeedLoader();
		}
		return instance;
	}

	/** Loads url for delegate, unless a load of url is running already; then delegate waits on it. */
	public void load(String url, FeedDelegate delegate) {
		HashMap<String, Object> results = feeds.get(url);
		if (results == null) {
			results = new HashMap<>();
			results.put("url", url);
			results.put("delegates", new ArrayList<FeedDelegate>());
			feeds.put(url, results);
		}
		ArrayList<FeedDelegate> delegates = (ArrayList<FeedDelegate>) results.get("delegates");
		if (!delegates.contains(delegate)) {
			delegates.add(delegate);
		}
		if (results.put("loading", true) == null) {
			TappedApp.httpClient.get(url, new FeedLoadTask(this, results));
		}
	}

	public boolean isLoading(String url) {
		HashMap<String, Object> results = feeds.get(url);
		return results != null && results.get("loading") != null;
	}

	/** Ends a load: the delegates are released and the next load of the url may start. */
	public static void finish(FeedLoader loader, HashMap results, boolean ok) {
		results.remove("loading");
		((ArrayList) results.get("delegates")).clear();
	}

	/** Told the feed's text, or the failure, on the main thread; by default it ignores both. */
	public static class FeedCallback extends NetworkClient.ResultCallback {
		public void onSuccess(Object result) {
		}

		@Override
		public void onResult(Object result) {
			onSuccess(result);
		}

		@Override
		public void onError(Exception e) {
		}
	}
}
