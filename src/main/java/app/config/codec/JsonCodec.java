/*
 * Converts JSON text to ValueNode trees and back. parse tokenizes the text with org.json, and
 * toNode rebuilds the resulting objects, arrays and scalars as JsonValue nodes, recursing into
 * children. write and append go the other way, serializing a node recursively by its type
 * constant.
 */
package app.config.codec;

import app.config.JsonValue;
import app.core.ValueNode;
import java.util.Enumeration;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON text to and from JsonValue trees. */
public final class JsonCodec {
	/** Returns null when the text is not JSON. */
	public static ValueNode parse(String text) {
		try {
			// nextValue reads only the first value in the text, so anything after it is not
			// checked; any exception, whether from the tokenizer or from toNode, becomes null.
			return toNode(new JSONTokener(text).nextValue());
		} catch (Exception x) {
			return null;
		}
	}

	public static ValueNode toNode(Object o) throws Exception {
		if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				node.put(key, toNode(obj.get(key)));
			}
			return node;
		}
		if (o instanceof JSONArray) {
			JSONArray arr = (JSONArray) o;
			JsonValue node = new JsonValue(JsonValue.JSON_ARRAY);
			for (int i = 0; i < arr.length(); i++) {
				node.add(toNode(arr.get(i)));
			}
			return node;
		}
		// Integer and Long keep their exact value as a long node; any other Number, such as a
		// Double, becomes a double node.
		if (o instanceof Integer || o instanceof Long) {
			return new JsonValue(((Number) o).longValue());
		}
		if (o instanceof Number) {
			return new JsonValue(((Number) o).doubleValue());
		}
		if (o instanceof Boolean) {
			return new JsonValue(((Boolean) o).booleanValue());
		}
		if (o instanceof String) {
			return new JsonValue((String) o);
		}
		// Anything else, such as JSONObject.NULL, becomes a JsonValue made by the no-argument
		// constructor.
		return new JsonValue();
	}

	public static String write(ValueNode node) {
		StringBuilder sb = new StringBuilder();
		append(sb, node);
		return sb.toString();
	}

	public static void append(StringBuilder sb, ValueNode node) {
		switch (node.type()) {
		case JsonValue.JSON_OBJECT:
			sb.append('{');
			String sep = "";
			// Keys are written in the node's enumeration order, with a comma before every key but
			// the first.
			for (Enumeration<String> keys = node.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				sb.append(sep).append(JSONObject.quote(key)).append(':');
				append(sb, node.getChild(key));
				sep = ",";
			}
			sb.append('}');
			break;
		case JsonValue.JSON_ARRAY:
			sb.append('[');
			for (int i = 0; i < node.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				append(sb, node.get(i));
			}
			sb.append(']');
			break;
		case JsonValue.JSON_DOUBLE:
			double d = node.doubleValue();
			// JSON has no NaN or infinity, so such doubles are written as null; for example 1.0/0
			// prints null.
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Double.toString(d));
			break;
		case JsonValue.JSON_LONG:
			sb.append(node.longValue());
			break;
		case JsonValue.JSON_BOOLEAN:
			sb.append(node.booleanValue());
			break;
		case JsonValue.JSON_STRING:
			// A string node holding null is written as the literal null, not as a quoted string.
			sb.append(node.stringValue() == null ? "null" : JSONObject.quote(node.stringValue()));
			break;
		// A type not matched above is written as null.
		default:
			sb.append("null");
		}
	}
}
