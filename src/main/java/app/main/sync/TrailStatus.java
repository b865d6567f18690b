/*
 * getInstance creates one shared instance on first use, and its constructor reads the bundled
 * trail list and turns each run's location strings into TrailShape paths. refresh starts a feed
 * fetch, with fetching keeping it to one at a time. onSuccess parses the XML with SAX and writes
 * runStatus and groomed into the matching runs in place. It then stamps lastFetch and lastUpdated
 * and broadcasts trailsUpdatedAction. A parse error or a fetch failure instead clears fetching and
 * shows a toast.
 */
package app.main.sync;

import android.graphics.Paint;

import com.welriria.app.TappedApp;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import app.codec.DataNumber;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.data.codec.TrailShape;
import app.net.LoadCallback;
import app.sync.AppPrefs;
import app.sync.ConfigLoader;

/**
 * The resort's runs (bundled "Trails": name and, per trail map j, a location string under
 * locationKeys[j], "{x,y}:{x,y}:..."), with their shapes under pathKeys[j] and today's state from
 * the lift and trail feed: runStatus 1 open / 0 closed and groomed, from the feed's type="trail"
 * entries matched by name.
 */
public class TrailStatus implements LoadCallback {
	public static final String trailsUpdatedAction = TappedApp.packageName + ".trailsUpdated";
	public static final String[] locationKeys = { "location", "location1", "location2", "location3", "location4", "location5" };
	public static final String[] pathKeys = { "path", "path1", "path2", "path3", "path4", "path5" };
	public static final Paint groomedPaint = paint(Paint.Style.FILL, 0x8000A000);
	public static final Paint groomedLinePaint = paint(Paint.Style.STROKE, 0xFF00A000);
	public static final Paint closedPaint = paint(Paint.Style.STROKE, 0xFFD32F2F);
	public static TrailStatus instance;
	public JsonObject trailData;
	public JsonArray runs;
	public Date lastUpdated;
	public long lastNoticeTime;
	public long lastFetch;
	public boolean fetching;

	public static TrailStatus getInstance() {
		if (instance == null)
			instance = new TrailStatus();
		return instance;
	}

	private static Paint paint(Paint.Style style, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(style);
		paint.setColor(color);
		// The width is 4 density-independent units, e.g. 8 pixels at density 2.
		paint.setStrokeWidth(4 * TappedApp.density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		return paint;
	}

	public TrailStatus() {
		trailData = (JsonObject) ConfigLoader.loadPlist(null, "Trails");
		// runs stays null when the plist or its "runs" key is missing, and refresh then never
		// fetches.
		runs = trailData == null ? null : (JsonArray) trailData.map.get("runs");
		if (runs != null)
			for (JsonObject run : runs)
				for (int j = 0; j < locationKeys.length; j++) {
					String location = run.getString(locationKeys[j]);
					if (location != null)
						run.put(pathKeys[j], new TrailShape(location.split(":")));
				}
	}

	/** Fetches the feed unless a fetch is running or the last one is newer than the refresh interval. */
	public boolean refresh(boolean force) {
		// force makes interval 0, which any elapsed time passes; lastFetch starts at 0, so the
		// first call fetches too.
		long interval = force ? 0 : AppPrefs.getRefreshInterval("pref_refreshLifts");
		if (runs != null && !fetching && System.currentTimeMillis() - lastFetch > interval) {
			fetching = true;
			TappedApp.httpClient.fetch(this, trailData.getString("url"), null, interval);
		}
		// True while a fetch is pending, including one that an earlier call started.
		return fetching;
	}

	@Override
	public void onSuccess(String res, String url) {
		fetching = false;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(res)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attrs) {
					if (!"trail".equals(attrs.getValue("type")))
						return;
					for (JsonObject run : runs)
						if (attrs.getValue("name").equals(run.getString("name"))) {
							// Any status other than exactly "Open" stores 0.
							run.put("runStatus", new DataNumber("Open".equals(attrs.getValue("status")) ? 1 : 0));
							run.set("groomed", "yes".equals(attrs.getValue("groomed")));
						}
				}
			});
		} catch (Exception e) {
			// lastFetch is not advanced on this path, so the next refresh retries.
			onFailure(e.getMessage(), url);
			return;
		}
		lastFetch = System.currentTimeMillis();
		lastUpdated = new Date();
		TappedApp.broadcastAction(trailsUpdatedAction);
	}

	@Override
	public void onFailure(String err, String url) {
		fetching = false;
		TappedApp.showToast("Trail status not available", 0);
	}
}
