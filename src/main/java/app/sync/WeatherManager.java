package app.sync;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.codec.ConfigValue;
import app.codec.JsonArray;
import app.codec.JsonObject;
import app.net.LoadCallback;

import com.welriria.app.TappedApp;

/**
 * The weather and conditions feed. Its settings are the bundled "Weather" property list (url,
 * currentTempKey, newSnowKey, forecastURL). The feed is a JSON dictionary of condition values
 * (temperatures in degrees Fahrenheit, snow and depths in inches, wind in mph, counts and texts),
 * with optional "images" (image urls, loaded into bitmaps) and "forecasts" (dictionaries with a
 * summary).
 */
public class WeatherManager implements LoadCallback {
	public static final String WEATHER_UPDATED_ACTION = TappedApp.packageName + ".weatherUpdated";
	public static final String BITMAP_LOADED_ACTION = TappedApp.packageName + ".weatherBitmapLoaded";
	public static final long defaultRefreshInterval = 15 * 60000L;

	public static WeatherManager instance;

	public JsonObject settings;
	public JsonObject data = new JsonObject();
	public JsonArray forecasts = new JsonArray();
	public List<String> imageList = new ArrayList<>();
	public Bitmap[] bitmaps = new Bitmap[0];
	public Date lastFetch = new Date(0);
	public boolean fetching;

	public static WeatherManager getInstance() {
		if (instance == null) {
			instance = new WeatherManager();
		}
		return instance;
	}

	public WeatherManager() {
		settings = (JsonObject) ConfigLoader.loadPlist(null, "Weather");
		if (settings == null) {
			settings = new JsonObject();
		}
	}

	/** Fetches the feed when forced or when it is older than pref_refreshConditions. */
	public void refresh(boolean force) {
		String url = settings.getString("url");
		long interval = force ? 0 : AppPrefs.getRefreshInterval("pref_refreshConditions");
		if (isDue(url, fetching, lastFetch, interval)) {
			fetching = true;
			TappedApp.httpClient.fetch(this, url, null, interval);
		}
	}

	/** Whether a feed at url is due: not being fetched, older than interval and the network up. */
	static boolean isDue(String url, boolean fetching, Date lastFetch, long interval) {
		return url != null && !fetching && System.currentTimeMillis() - lastFetch.getTime() > interval
				&& TappedApp.isNetworkConnected();
	}

	@Override
	public void onSuccess(String res, String url) {
		fetching = false;
		ConfigValue root = ConfigLoader.parseJson(res);
		if (root instanceof JsonObject) {
			data = (JsonObject) root;
			lastFetch = new Date();
			JsonArray list = (JsonArray) data.get("forecasts");
			if (list != null) {
				forecasts = list;
			}
			imageList = new ArrayList<>();
			JsonArray images = (JsonArray) data.get("images");
			if (images != null) {
				for (ConfigValue image : images) {
					imageList.add(image.toString());
				}
			}
			bitmaps = new Bitmap[imageList.size()];
			for (int i = 0; i < imageList.size(); i++) {
				TappedApp.httpClient.fetchImage(imageList.get(i), new BitmapLoadCallback(this, i));
			}
			TappedApp.broadcastAction(WEATHER_UPDATED_ACTION);
		}
	}

	@Override
	public void onFailure(String err, String url) {
		fetching = false;
	}

	public Double number(String key) {
		String s = key == null ? null : data.getString(key);
		try {
			return s == null ? null : Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A temperature in the units chosen, e.g. 23°F or -5°C; blank when the feed lacks it. */
	public String formatTemperature(String key) {
		Double f = number(key);
		if (f == null) {
			return "";
		}
		return ConfigLoader.metricUnits
				? String.format("%d°C", Math.round((f - 32.0) * 5.0 / 9.0))
				: String.format("%d°F", Math.round(f));
	}

	/** An amount of snow or a depth times scale, in inches or centimetres. */
	public String formatScaled(String key, float scale) {
		Double inches = number(key);
		if (inches == null) {
			return "";
		}
		return ConfigLoader.metricUnits
				? String.format("%d cm", Math.round(inches * scale * 2.54))
				: String.format("%d\"", Math.round(inches * scale));
	}

	/** A wind speed in mph or km/h. */
	public String formatUnit(String key) {
		Double mph = number(key);
		if (mph == null) {
			return "";
		}
		return ConfigLoader.metricUnits
				? String.format("%d km/h", Math.round(mph * 1.609344))
				: String.format("%d mph", Math.round(mph));
	}

	/** A placeholder dash for a row with no value. */
	public String formatEmpty(String value) {
		return value == null || value.length() == 0 ? "–" : value;
	}

	/** A count from the feed followed by suffix; blank when the feed lacks it. */
	public String formatStatus(String value, String suffix) {
		return value == null ? "" : value + suffix;
	}
}
