/*
 * One shared instance keeps the fetching flag and the lastFetch time that WeatherManager.isDue
 * weighs before each load. Both callbacks clear the flag. Only a reply that parses to a JSON array
 * moves lastFetch, so a failed or malformed reply leaves the next refresh due.
 */
package app.sync;

import java.util.Date;

import app.codec.ConfigValue;
import app.codec.JsonArray;
import app.net.LoadCallback;

import com.welriria.app.TappedApp;

/**
 * Loads the forecast feed (the Weather settings' forecastURL: a JSON array of dictionaries with
 * a summary) into WeatherManager.forecasts, at most once per pref_refreshConditions interval.
 */
public class ForecastManager implements LoadCallback {
	public static ForecastManager instance;

	public Date lastFetch = new Date(0);
	public boolean fetching;

	public static ForecastManager getInstance() {
		if (instance == null) {
			instance = new ForecastManager();
		}
		return instance;
	}

	public void refresh(boolean force) {
		String url = WeatherManager.getInstance().settings.getString("forecastURL");
		// With force the interval is 0, and fetch then takes CacheControl.FORCE_NETWORK instead of
		// accepting a cached reply.
		long interval = force ? 0 : AppPrefs.getRefreshInterval("pref_refreshConditions");
		if (WeatherManager.isDue(url, fetching, lastFetch, interval)) {
			fetching = true;
			// The same interval serves as the maximum age of a cached reply.
			TappedApp.httpClient.fetch(this, url, null, interval);
		}
	}

	@Override
	public void onSuccess(String res, String url) {
		fetching = false;
		ConfigValue root = ConfigLoader.parseJson(res);
		if (root instanceof JsonArray) {
			lastFetch = new Date();
			WeatherManager.getInstance().forecasts = (JsonArray) root;
			TappedApp.broadcastAction(WeatherManager.WEATHER_UPDATED_ACTION);
		}
	}

	@Override
	public void onFailure(String err, String url) {
		fetching = false;
	}
}
