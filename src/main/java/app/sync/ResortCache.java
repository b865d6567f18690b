package app.sync;

import java.util.HashMap;

import app.codec.ConfigValue;

/** Values kept for the resort while the app runs, dropped when the app data is cleared. */
public class ResortCache {
	public static ResortCache instance;

	public final HashMap<String, ConfigValue> values = new HashMap<>();

	public void clear() {
		values.clear();
	}
}
