/*
 * Keeps the webcam list and supplies per-camera images. loadCams reads the bundled Cams (or
 * Cams_summer) config and uses either its inline list or the saved CamsList.plist plus a remote
 * URL. refresh downloads that URL with an ETag, parses JSON or XML into pendingCams, saves it, and
 * swaps it into camList on the main handler. getCamImage fetches images lazily through
 * CamImageCallback into an LRU cache keyed by list index, and marks each cam with "request" while
 * its fetch runs. Callers share the one static instance and the fetching flag.
 */
package app.sync;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.webkit.URLUtil;

import app.codec.ConfigValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.enums.AppMode;

import com.welriria.app.TappedApp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public
class CamManager {
	@SuppressWarnings("WeakerAccess") public static final String CAMS_UPDATED_ACTION =
			TappedApp.packageName+".camsUpdated";
	@SuppressWarnings("WeakerAccess") public static final String CAM_UPDATED_ACTION =
			TappedApp.packageName+".camUpdated";

	@SuppressWarnings("WeakerAccess") public JsonObject camsRoot;
	@SuppressWarnings("WeakerAccess") public JsonArray camList;
	public Date lastFetched;
	@SuppressWarnings("WeakerAccess") public boolean fetching;
	@SuppressWarnings("WeakerAccess") public String camsUrl;
	/**
	 * sizeOf is not overridden, so the cache counts entries: at most 20 bitmaps. Keys are list
	 * indices, which is why the cache is emptied whenever the list is reloaded or replaced.
	 */
	public final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(20);
	/**
	 * refresh's background callback fills this array; it becomes camList only when it differs from
	 * the saved plist.
	 */
	public JsonArray pendingCams; //used when fetching updates from the server

	public static CamManager instance = null;
	
	/**
	 * The first call builds the manager, whose constructor runs loadCams.
	 */
	public static CamManager getInstance() {
		if (instance == null) {
			instance = new CamManager();
		}
		return instance;
	}
	
	/**
	 * Returns the cached bitmap only while the cam's "date" is younger than the pref_refreshCams
	 * interval, otherwise null. A null result starts one fetch unless a "request" marker shows one
	 * is already running.
	 */
	public Bitmap getCamImage(final int idx) {
		Bitmap image = null;
		if (idx < camList.size()) {
			final JsonObject cam = (JsonObject)camList.list.get(idx);
			final String key = String.format("cam_image%d", idx);
			final long time = System.currentTimeMillis();
			final long age = time - cam.getLong("date");
			if (age < AppPrefs.getRefreshInterval("pref_refreshCams")) {
				image = imageCache.get(key);
			}
			// The "request" marker stops repeated calls from starting parallel fetches for the
			// same cam; CamImageCallback removes it when its fetch ends.
			if (image == null && cam.map.get("request") == null) {
				if (TappedApp.isNetworkConnected()) {
					cam.putString("request", "active");
					if (idx >= camList.size()) return null;

					JsonObject camObj = (JsonObject) camList.list.get(idx);
					String camUrl = camObj.getString("camURL");
					TappedApp.httpClient.fetchImage(camUrl, new CamImageCallback(this, idx, camObj));
				} else {
					// Offline, listeners get the index ORed with 0x100 (index 2 becomes 0x102). No
					// marker is set, so a later call tries again.
					TappedApp.broadcastWithTag(CAM_UPDATED_ACTION, idx | 0x100, null);
				}
			}
		}
		return image;
	}
	
	public String getCamName(int idx) {
		String camName = null;
		if (idx < camList.size()) {
			JsonObject cam = (JsonObject)camList.list.get(idx);
			camName = cam.getString("name");
		}
		return camName;
	}
	
	/**
	 * The lastCamsCheck date is passed to ConfigLoader.isStale, and a fetch starts only when that
	 * returns false. A URL must exist, no fetch may be in flight, and a connection must be
	 * present.
	 */
	public void refresh() {
		if (camsUrl != null && !fetching && TappedApp.isNetworkConnected()) {
			Date ignoreUntil = AppPrefs.getDate("lastCamsCheck");
			if (!ConfigLoader.isStale(null, ignoreUntil))
			{
				fetching = true;

				Request.Builder request = new Request.Builder();
				request.url(camsUrl);
				// The ETag is sent only when a list was fetched before, or when the saved plist
				// exists and the constructor set lastFetched. A 304 therefore only answers a
				// request that has a local list to keep.
				if (lastFetched != null && AppPrefs.contains("lastCamsETag")) {
					request.header("If-None-Match", AppPrefs.getString("lastCamsETag"));
				}
				Request fetchRequest = request.build();
				Callback callback = new Callback() {
					@Override
					public void onResponse(Call call, Response response) {
						boolean success = false;
						if (response.isSuccessful()) {
							try {
								// A new array for each response, so entries from an earlier parse
								// are not mixed in.
								pendingCams = new JsonArray(10);
								success = parseCams(CamManager.this, response.body().string());
								if (success) {
									String etag = response.headers().get("Etag");
									if (etag != null) {
										AppPrefs.putString("lastCamsETag", etag);
									}
									lastFetched = new Date();
									AppPrefs.putDate("lastCamsCheck", null);
									final JsonArray saveList = (JsonArray)ConfigLoader.loadPlist(TappedApp.filesDir, "CamsList.plist");
									// When the server returns the same list as the saved plist,
									// the write, eviction and broadcast are all skipped.
									if (!pendingCams.equals(saveList)) {
										ConfigLoader.writePlist("CamsList.plist", pendingCams);
										TappedApp.mainHandler.post(new Runnable() {
											@Override
											public void run() {
												imageCache.evictAll();
												camList = pendingCams;
												pingSetupUrls();
												TappedApp.broadcastWithTag(CAMS_UPDATED_ACTION, 0x0080, null);
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							response.body().close();
							// A 304 Not Modified counts as success and resets lastCamsCheck,
							// leaving camList untouched.
							if (response.code() == 304) {
								success = true;
								AppPrefs.putDate("lastCamsCheck", null);
							}
						}
						// A failed parse, an exception before parsing succeeded, or a non-304
						// error status all post a toast through CamUpdateFailure.
						if (!success) {
							TappedApp.mainHandler.post(new CamUpdateFailure(CamManager.this));
						}
						// Cleared on both the response and failure paths so the next refresh can
						// start.
						fetching = false;

					}

					@Override
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
						TappedApp.mainHandler.post(new CamUpdateFailure(CamManager.this));
						fetching = false;
					}
				};
				TappedApp.httpClient.enqueue(fetchRequest, callback);
			}
		}
	}
	
	/**
	 * Prefers Cams_summer in summer mode. With a "urls" array, the list comes from the saved
	 * CamsList.plist and refresh fetches it again. Without one, the bundled "cams" array is used and
	 * camsUrl keeps its previous value.
	 */
	public
	void loadCams() {
		// With lastFetched cleared, refresh sends no If-None-Match. The constructor restores the
		// value afterwards from the plist's modification time.
		lastFetched = null;
		JsonObject root = null;
		// Outside summer mode, or when no Cams_summer config loads, the plain Cams config is used.
		if (TappedApp.userSession.isSummer) {
			root =  (JsonObject)ConfigLoader.loadPlist(null, "Cams_summer");
		}
		if (root == null) {
			root =  (JsonObject)ConfigLoader.loadPlist(null, "Cams");
		}
		camsRoot = root;
		if (camsRoot != null) {
			JsonArray urls = (JsonArray)camsRoot.map.get("urls");
			if (urls != null) {
				if (urls.size() > 0) {
					camsUrl = ((JsonObject)urls.get(0)).getString("url");
				} else {
					// An empty "urls" array builds the feed address from the session's resort id.
					camsUrl = String.format("https://functions.example/getWebcamFeed?resortId=%s"
							,TappedApp.userSession.getResortId());
				}
				camList = (JsonArray)ConfigLoader.loadPlist(TappedApp.filesDir, "CamsList.plist");
				if (camList == null) {
					camList = new JsonArray();
				}
			} else {
				// Without "urls" the list comes straight from the bundled config, and camsUrl
				// keeps whatever value it had.
				camList = (JsonArray)camsRoot.map.get("cams");
			}
			// Setup URLs are pinged for the new list, and cached images are dropped because the
			// same index may now belong to another cam.
			pingSetupUrls();
			imageCache.evictAll();
		}
	}
	
	/**
	 * Appends parsed cams to owner.pendingCams, which must already be non-null; refresh creates
	 * it. Text that ConfigLoader.isJson accepts goes through the WebCams mapping for resort ids 14
	 * and 12, or else the flat-array mapping. Any other text is parsed as XML with CamXmlHandler.
	 */
	public static boolean parseCams(CamManager owner, String json) {
		boolean success = false;
		if (ConfigLoader.isJson(json)) {
			ConfigValue root = ConfigLoader.parseJson(json);
			if (root != null) {
				if (TappedApp.resortId == 14 || TappedApp.resortId == 12) {
					// these resorts deliver the cams wrapped in a WebCams dictionary
					JsonObject jObject = (JsonObject)root;
					JsonArray webCams = (JsonArray) jObject.map.get("WebCams");
					for (ConfigValue item : webCams) {
						JsonObject webCam = (JsonObject) item;
						JsonObject cam = new JsonObject();
						cam.put("name", webCam.map.get("Title"));
						String fullImageUrl = webCam.getString("FullImageUrl");
						// FullImageUrl is used when URLUtil accepts it as a URL; otherwise
						// ThumbnailUrl is stored instead.
						if (URLUtil.isValidUrl(fullImageUrl)) {
							cam.putString("camURL", fullImageUrl);
						} else {
							cam.putString("camURL", webCam.getString("ThumbnailUrl"));
						}
						cam.put("controlURL", webCam.map.get("IframeUrl"));
						owner.pendingCams.list.add(cam);
					}
				}
				else {
					for (ConfigValue item : ((JsonArray)root)) {
						JsonObject jItem = (JsonObject)item;
						// Inactive entries are dropped. shortName is copied only when it is
						// non-empty.
						if (jItem.getBoolean("isActive")) {
							JsonObject cam = new JsonObject();
							cam.put("name", jItem.map.get("name"));
							String shortName = jItem.getString("shortName");
							if (shortName != null && shortName.length() > 0) {
								cam.put("shortName", jItem.map.get("shortName"));
							}
							cam.putString("camURL", jItem.getString("staticImageUrl"));
							String streamingURL = jItem.getString("streamingUrl");
							if (streamingURL != null && streamingURL.length() > 0) {
								String streamSource;
								// A stream URL containing "m3u8" is stored as videoURL, so
								// .../live.m3u8 becomes videoURL and .../player.html becomes
								// controlURL.
								if (streamingURL.contains("m3u8")) {
									streamSource = "videoURL";
								} else {
									streamSource = "controlURL";
								}
								cam.putString(streamSource, streamingURL);
							}
							owner.pendingCams.list.add(cam);
						}
					}
				}
			}
			// For JSON, success only means a root was parsed. An entry of the wrong type throws
			// ClassCastException, which refresh catches.
			success = root != null;
		} else {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			try {
				SAXParser parser = spf.newSAXParser();
				XMLReader xmlReader = parser.getXMLReader();
				// external entities resolve to nothing
				xmlReader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// An inner-class instance, so the handler appends to this owner's pendingCams.
				CamXmlHandler camHandler = owner.new CamXmlHandler();
				xmlReader.setContentHandler(camHandler);
				InputSource input = new InputSource(new StringReader(json));
				xmlReader.parse(input);
				// Success means the parse ended without an exception, even when no cam element
				// matched.
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	public CamManager() {
		// loadCams clears lastFetched, so the plist date must be restored after it; in the reverse
		// order the date would be wiped.
		loadCams();
		File listFile = new File(TappedApp.filesDir, "CamsList.plist");
		if (listFile.exists()) {
			lastFetched = new Date(listFile.lastModified());
		}
	}
	
	/**
	 * Requests each cam's setupURL through CameraPlaylistCallback. Nothing is sent while offline.
	 */
	public final void pingSetupUrls() {
		if (TappedApp.isNetworkConnected()) {
			for (ConfigValue camValue : camList) {
				JsonObject cam = (JsonObject) camValue;
				if (cam.getString("setupURL") != null) {
					TappedApp.httpClient.fetchSetup(cam.getString("setupURL"),
							new CameraPlaylistCallback(this, cam));
				}
			}
		}
	}

	/**
	 * Turns each <cam> element into an entry in pendingCams. Which attribute holds the image
	 * address depends on AppMode for the resort id. Modes not listed in the switch add no cams.
	 */
	public class CamXmlHandler extends DefaultHandler {
		public JsonObject currentCam;
		public String pendingText;
		
		@Override
		public void startElement(
				String uri,
				String localName,
				String qName,
				Attributes attributes )
		{
			// the resort decides which attribute holds the image address
			switch (AppMode.getMode(TappedApp.resortId)) {
				// Modes 1, 10, 14 and 16 read the image from "url"; mode 18 reads it from "src".
				case 1:
				case 10:
				case 14:
				case 16:
					if (localName.equals("cam")) {
						currentCam = new JsonObject();
						currentCam.putString("name", attributes.getValue("name"));
						currentCam.putString("camURL", attributes.getValue("url"));
						pendingCams.list.add(currentCam);
					}
					break;
				case 18:
					if (localName.equals("cam")) {
						currentCam = new JsonObject();
						currentCam.putString("name", attributes.getValue("name"));
						currentCam.putString("camURL", attributes.getValue("src"));
						pendingCams.list.add(currentCam);
					}
					break;
			}
		}
		


		
		@Override
		public void characters(char[] ch, int start, int length) {
			if (pendingText != null) {
				pendingText += new String(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			pendingText = null;
		}
	}
}
