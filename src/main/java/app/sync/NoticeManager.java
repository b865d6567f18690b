package app.sync;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.codec.JsonObject;

import com.welriria.app.TappedApp;

/**
 * The resort's notices: a popup notice (title, url, optional imageData) shown by the home
 * screen's notice button, and the season (startDate, endDate in dateFormat) that decides whether
 * the home screen keeps its banner section. The last notices received are kept in the
 * preferences under noticeDictionary.
 */
public class NoticeManager {
	public static final String popupUpdatedAction = ".popupMessageUpdated";
	public static final String tileUpdatedAction = ".tileMessageUpdated";
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public static NoticeManager instance;

	public final String urlFormat = "https://functions.example/getNotices?resortKey=%s";
	public volatile boolean isChecking;
	public JsonObject notice;
	public JsonObject season;

	public static NoticeManager getInstance() {
		if (instance == null) {
			instance = new NoticeManager();
			JsonObject saved = (JsonObject) AppPrefs.readPlist("noticeDictionary");
			if (saved != null) {
				instance.setNotices(saved);
			}
		}
		return instance;
	}

	public boolean hasNotice() {
		return notice != null;
	}

	/** Takes the popup and season of a notices dictionary and tells the home screen. */
	public void setNotices(JsonObject notices) {
		notice = (JsonObject) notices.get("popup");
		season = (JsonObject) notices.get("season");
		TappedApp.broadcastAction(popupUpdatedAction);
		TappedApp.broadcastAction(tileUpdatedAction);
	}
}
