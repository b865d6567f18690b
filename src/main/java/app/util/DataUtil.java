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

	/** Appends each part to b. */
	public static void appendAll(StringBuilder b, String... parts) {
		for (String part : parts)
			b.append(part);
	}

	/** Appends each part to b and returns the whole text. */
	public static String concat(StringBuilder b, String... parts) {
		appendAll(b, parts);
		return b.toString();
	}

	public static StringBuilder newBuilder(String start) {
		return new StringBuilder(start);
	}

	/** Appends the formatted text to b and returns the whole text. */
	public static String appendFormat(String format, Object[] args, StringBuilder b) {
		return b.append(String.format(format, args)).toString();
	}

	public static StringBuilder newBuilder(int capacity, String start) {
		return new StringBuilder(capacity).append(start);
	}
}
