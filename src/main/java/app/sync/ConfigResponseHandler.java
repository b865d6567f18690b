package app.sync;

import app.codec.JsonObject;
import app.codec.PlistParser;

import com.welriria.app.TappedApp;

/**
 * Takes the configuration property list that the foreground refresh loads from configurationURL:
 * a dictionary replaces TappedApp.configuration and is stored, with today as the date the
 * configuration was checked. Anything else, or a failed load, keeps the stored configuration.
 */
public class ConfigResponseHandler extends NetworkClient.ResultCallback {
	@Override
	public void onResult(Object result) {
		String text = (String) result;
		try {
			JsonObject config = (JsonObject) PlistParser.parse(text.getBytes());
			TappedApp.configuration = config;
			AppPrefs.putString("configurationDictionary", text);
			AppPrefs.putDate("configurationValidDate", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Exception e) {
		e.printStackTrace();
	}
}
