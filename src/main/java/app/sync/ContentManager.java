package app.sync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.codec.ConfigValue;
import app.codec.JsonArray;
import app.dialog.BaseActivity;
import app.dialog.ViewUtils;
import app.leaderboard.ContactDetailFragment;
import app.codec.JsonObject;
import app.codec.PlistParser;
import app.net.LoadCallback;

import com.welriria.POWDERHORN.R;
import com.welriria.apis.WebViewController;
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

	/** The day names that label the rows of a contact's hoursOfOperation, in their order. */
	public static final String[] DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	/** The row keys a contact page shows, in their order, when the contact has them. */
	public static final String[] CONTACT_KEYS = {"imageUrl", "image", "z_detail", "hoursOfOperation", "number", "sms",
			"mailto", "url", "online_ordering", "z_reservations"};

	public final HashMap<String, Bitmap> images = new HashMap<>();

	/** One day of hoursOfOperation ({open, close}), e.g. "9:00 AM - 4:00 PM"; "Closed" without both. */
	public String formatHours(JsonObject day) {
		String open = day.getString("open");
		String close = day.getString("close");
		return open == null || close == null ? "Closed" : String.format("%s - %s", open, close);
	}

	/**
	 * The image at url when it was loaded already, else null: it is then loaded, and when it
	 * arrives CONTENT_UPDATED_ACTION is broadcast with noteIndex and tag.
	 */
	public Bitmap loadImage(String url, final int noteIndex, final Serializable tag) {
		Bitmap bitmap = images.get(url);
		if (bitmap == null && !images.containsKey(url)) {
			images.put(url, null);
			TappedApp.httpClient.fetchImage(url, new NetworkClient.ResultCallback() {
				@Override
				public void onResult(Object result) {
					images.put(url, (Bitmap) result);
					TappedApp.broadcastWithTag(CONTENT_UPDATED_ACTION, noteIndex, tag);
				}

				@Override
				public void onError(Exception e) {
					images.remove(url);
				}
			});
		}
		return bitmap;
	}

	/**
	 * Opens the entry key of dictionary: a list of contacts as a contact page, a phone number as
	 * a call offer, a text-message number, a mail address, or a web page.
	 */
	public void open(String key, JsonObject dictionary, BaseActivity activity) {
		ConfigValue value = dictionary.get(key);
		String name = dictionary.getString("name");
		if (value instanceof JsonArray) {
			activity.showFragment(ContactDetailFragment.newInstance((JsonArray) value, new ArrayList<>(Arrays.asList(CONTACT_KEYS))));
		} else if (key.equals("number")) {
			AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme).setTitle(name)
					.setMessage(String.format("Call %s?", value))
					.setPositiveButton("Call", new CallContactClickListener(dictionary, activity))
					.setNegativeButton("Cancel", null).create();
			dialog.show();
		} else if (key.equals("sms")) {
			activity.startActivity(ViewUtils.smsIntent(value));
		} else if (key.equals("mailto")) {
			activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value)));
		} else if (key.equals("url") || key.equals("online_ordering") || key.equals("z_reservations")) {
			activity.showFragment(WebViewController.newInstance(value.toString(), name));
		}
	}
}
