package app.util;

import app.config.JsonValue;
import app.core.ValueNode;

public final class DataUtil {
	public static void putString(String value, KeyedMap<String, ValueNode> map, String key) {
		map.put(key, new JsonValue(value));
	}

	public static void putLong(long value, KeyedMap<String, ValueNode> map, String key) {
		map.put(key, new JsonValue(value));
	}
}
