/*
 * Completion callback for one feed fetch. On success it cleans the text body, stores it with a
 * timestamp in the shared results map and hands it to each registered delegate. It then reports to
 * FeedLoader.finish. On error it reports failure straight away.
 */
package app.sync;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import app.feed.FeedDelegate;

public class FeedLoadTask extends FeedLoader.FeedCallback {
    public final FeedLoader owner;
    public final HashMap results;

    public FeedLoadTask(FeedLoader feedLoader, HashMap hashMap) {
        this.owner = feedLoader;
        this.results = hashMap;
    }

    @Override
    public void onError(Exception e) {
        FeedLoader.finish(this.owner, this.results, false);
    }

    @Override
    public void onSuccess(Object obj) {
        Pattern xmlAmpersand;
        String data = (String) obj;
        // An empty body skips storage and the delegates and finishes with success false.
        if (data.length() > 0) {
            // The results map must hold a list under "delegates" whenever the body is non-empty.
            ArrayList delegates = (ArrayList) this.results.get("delegates");
            // Bodies starting with "BEGIN:" skip all cleaning and are stored as received.
            if (!data.startsWith("BEGIN:")) {
                xmlAmpersand = FeedLoader.pattern;
                // Every match of FeedLoader.pattern is replaced by a single space.
                if (xmlAmpersand.matcher(data).find()) {
                    data = FeedLoader.pattern.matcher(data).replaceAll(" ");
                }
                // JSON bodies and bodies with a CDATA section keep their ampersands. Elsewhere "a
                // & b" becomes "a &amp; b", which an XML parser accepts.
                if (!data.startsWith("{") && !data.contains("<![CDATA[")) {
                    data = data.replace("& ", "&amp; ");
                }
            }
            // The timestamp and body are written before the delegates run, so a delegate that
            // reads the map sees the new data.
            this.results.put("lastUpdate", new Date());
            this.results.put("data", data);
            Iterator it = delegates.iterator();
            while (it.hasNext()) {
                FeedDelegate callback = (FeedDelegate) it.next();
                // Each delegate has its own try, so one that throws does not stop the rest. The
                // URL is read from the same results map.
                try {
                    callback.onLoaded(data, (String) this.results.get("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Success is reported only for a non-empty body.
        FeedLoader.finish(this.owner, this.results, data.length() > 0);
    }
}
