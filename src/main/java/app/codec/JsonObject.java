/*
 * Holds a dictionary of string keys to values in one HashMap that three public fields share, and
 * layers typed readers and writers over it. The getters turn a stored value into the asked-for
 * kind, giving null, false or 0 for missing or unusable entries. The put and set methods wrap Java
 * values into property-list values, and a null removes the key. Binary writing follows the map's
 * own order, while XML writing sorts the keys.
 */
package app.codec;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** A dictionary value: string keys to values. */
public class JsonObject extends ConfigValue {
    public final HashMap<String, ConfigValue> map = new HashMap<>();
    /** The same map as map. */
    public final HashMap<String, ConfigValue> values = map;
    /** The same map as map. */
    public final HashMap<String, ConfigValue> entries = map;

    public JsonObject() {
    }

    public ConfigValue get(String key) {
        return map.get(key);
    }

    public ConfigValue objectForKey(String key) {
        return map.get(key);
    }

    public ConfigValue getObject(String key) {
        return map.get(key);
    }

    public ConfigValue getValue(String key) {
        return map.get(key);
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    /** The string under key, or the text of a number or date there; null when absent. */
    public String getString(String key) {
        // Strings come back as they are, numbers as their stringValue text (an INTEGER 5 gives
        // "5", a REAL 5 gives "5.0"), and dates in the ISO UTC form.
        ConfigValue v = map.get(key);
        if (v == null)
            return null;
        if (v instanceof DataString)
            return ((DataString) v).getValue();
        if (v instanceof DataNumber)
            return ((DataNumber) v).stringValue();
        if (v instanceof DateValue)
            return DateValue.isoFormat().format(((DateValue) v).date);
        return v.toString();
    }

    /** True for a non-zero number or a string such as "true", "YES" or "1". */
    public boolean getBoolean(String key) {
        ConfigValue v = map.get(key);
        if (v instanceof DataNumber)
            return ((DataNumber) v).asBoolean();
        if (v instanceof DataString) {
            String s = ((DataString) v).getValue().trim();
            // Beyond "true" and "yes" in any case, a string counts by asInt: "2" is true, while
            // "0", "no" and "0.5" are false, since "0.5" is not a whole number.
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || ((DataString) v).asInt() != 0;
        }
        return false;
    }

    public boolean getBool(String key) {
        return getBoolean(key);
    }

    public double getDouble(String key) {
        ConfigValue v = map.get(key);
        if (v instanceof DataNumber)
            return ((DataNumber) v).value;
        if (v instanceof DataString) {
            try {
                // Unparseable text gives 0, as does a missing key or another kind, so 0 cannot
                // tell absence from a stored zero.
                return Double.parseDouble(((DataString) v).getValue().trim());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return 0;
    }

    public long getLong(String key) {
        ConfigValue v = map.get(key);
        // A number's own longValue is used, so a large INTEGER keeps full precision; a string
        // "2.9" goes through getDouble and truncates to 2.
        if (v instanceof DataNumber)
            return ((DataNumber) v).longValue;
        return (long) getDouble(key);
    }

    public int getInt(String key) {
        // Keeps the low 32 bits of the long, so a value over Integer.MAX_VALUE wraps.
        return (int) getLong(key);
    }

    public float getFloat(String key) {
        return (float) getDouble(key);
    }

    public float getFloatValue(String key) {
        return getFloat(key);
    }

    public Date getDate(String key) {
        ConfigValue v = map.get(key);
        return v instanceof DateValue ? ((DateValue) v).date : null;
    }

    /** Puts a value; null removes the key, since a dictionary holds no null. */
    public void put(String key, ConfigValue value) {
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
    }

    /** Puts a String, Number, Boolean, Date or value; null removes the key. */
    public void put(String key, Object value) {
        // A ConfigValue argument picks the other overload by its static type; this one also wraps
        // plain Java values through wrap.
        if (value == null)
            map.remove(key);
        else
            map.put(key, wrap(value));
    }

    static ConfigValue wrap(Object value) {
        if (value instanceof ConfigValue)
            return (ConfigValue) value;
        if (value instanceof String)
            return new DataString((String) value);
        if (value instanceof Boolean)
            return new DataNumber((Boolean) value);
        if (value instanceof Date)
            return new DateValue((Date) value);
        // Double and Float become REAL. Any other Number, such as Integer or BigDecimal, goes
        // through longValue, so a BigDecimal 2.5 is stored as INTEGER 2.
        if (value instanceof Double || value instanceof Float)
            return new DataNumber(((Number) value).doubleValue());
        if (value instanceof Number)
            return new DataNumber(((Number) value).longValue());
        // Any other type, such as a List, is refused rather than stored.
        throw new IllegalArgumentException("not a property-list value: " + value.getClass());
    }

    public void set(String key, int value) {
        map.put(key, new DataNumber(value));
    }

    public void set(String key, long value) {
        map.put(key, new DataNumber(value));
    }

    public void set(String key, double value) {
        map.put(key, new DataNumber(value));
    }

    public void set(String key, float value) {
        map.put(key, new DataNumber(value));
    }

    public void set(String key, boolean value) {
        map.put(key, new DataNumber(value));
    }

    public void set(String key, String value) {
        put(key, value);
    }

    public void set(String key, Date value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putFloat(String key, float value) {
        set(key, value);
    }

    public void putDate(String key, Date value) {
        put(key, value);
    }

    public ConfigValue remove(String key) {
        return map.remove(key);
    }

    public String[] keys() {
        // Returns a snapshot in HashMap order, which is unspecified; later puts do not change the
        // returned array.
        return map.keySet().toArray(new String[0]);
    }

    public int count() {
        return map.size();
    }

    public int size() {
        return map.size();
    }

    @Override
    public ConfigValue copy() {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, ConfigValue> e : map.entrySet())
            copy.map.put(e.getKey(), e.getValue() == null ? null : e.getValue().copy());
        return copy;
    }

    @Override
    public void writeTo(ByteWriter writer) throws IOException {
        writer.writeHeader(ByteWriter.DICT, map.size());
        for (Map.Entry<String, ConfigValue> e : map.entrySet()) {
            // Each key goes out as a string value before its value, so the reader's dictionary
            // loop takes the values as key, value pairs. The order is the HashMap's, so equal
            // dictionaries may write different bytes.
            new DataString(e.getKey()).writeTo(writer);
            e.getValue().writeTo(writer);
        }
    }

    @Override
    public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        b.append("<dict>").append(NEWLINE);
        // keys in order, so equal dictionaries write equal text
        for (Map.Entry<String, ConfigValue> e : new TreeMap<>(map).entrySet()) {
            indent(b, depth + 1);
            b.append("<key>");
            DataString.escape(b, e.getKey());
            b.append("</key>").append(NEWLINE);
            e.getValue().appendTo(b, depth + 1);
            b.append(NEWLINE);
        }
        indent(b, depth);
        b.append("</dict>");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonObject && map.equals(((JsonObject) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    public void putInt(String key, int value) {
        set(key, value);
    }
}
