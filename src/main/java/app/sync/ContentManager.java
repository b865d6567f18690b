package app.sync;

import java.io.File;

import app.codec.ConfigValue;
import app.codec.JsonObject;
import app.codec.PlistParser;
import app.net.LoadCallback;

import com.welriria.app.TappedApp;

/**
 * The resort's directory content: a dictionary of contact lists and the emergency contact
 * (emergencyContact: name, number, sms, email). It comes from the bundled "Content" property list,
 * then from the configuration's contentURL (a property list or JSON), kept as Content.plist.
 */
public class ContentManager implements LoadCallback {
	public static final String CONTENT_UPDATED_ACTION = TappedApp.packageName + ".contentUpdated";

	public static ContentManager instance;

	public JsonObject content;
	public boolean fetching;

	public static ContentManager getInstance() {
		if (instance == null) {
			instance = new ContentManager();
			instance.reset();
		}
		return instance;
	}

	/** Back to the saved content, or the bundled content when none was saved. */
	public void reset() {
		content = null;
		if (new File(TappedApp.filesDir, "Content.plist").exists()) {
			content = (JsonObject) ConfigLoader.loadPlist(TappedApp.filesDir, "Content.plist");
		}
		if (content == null) {
			content = (JsonObject) ConfigLoader.loadPlist(null, "Content");
		}
	}

	public JsonObject getContent() {
		return content;
	}

	public JsonObject getEmergencyContact() {
		return content == null ? null : (JsonObject) content.get("emergencyContact");
	}

	/** Asks the contentURL for new content, at most once per pref_refreshContent interval. */
	public void loadContent() {
		String url = TappedApp.userSession.config.getString("contentURL");
		if (url != null && !fetching && TappedApp.isNetworkConnected()) {
			fetching = true;
			TappedApp.httpClient.fetch(this, url, null, AppPrefs.getRefreshInterval("pref_refreshContent"));
		}
	}

	@Override
	public void onSuccess(String res, String url) {
		fetching = false;
		ConfigValue value;
		try {
			value = ConfigLoader.isJson(res) ? ConfigLoader.parseJson(res) : PlistParser.parse(res.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (value instanceof JsonObject && !value.equals(content)) {
			content = (JsonObject) value;
			ConfigLoader.writePlist("Content.plist", content);
			TappedApp.broadcastAction(CONTENT_UPDATED_ACTION);
		}
	}

	@Override
	public void onFailure(String err, String url) {
		fetching = false;
	}
}
