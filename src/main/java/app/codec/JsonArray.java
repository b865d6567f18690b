/*
 * Holds an ordered list of values that three public fields share, so a change through any of them
 * is seen by all. Copying, binary writing, XML writing and equality all walk that list in order,
 * and sort reorders it in place by one key of each member dictionary.
 */
package app.codec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * An array value. It iterates its members as dictionaries, the common case, so a loop can take
 * them as JsonObject; a loop over other members takes them as ConfigValue or Object.
 */
public class JsonArray extends ConfigValue implements Iterable<JsonObject> {
    public final ArrayList<ConfigValue> list;
    /** The same list as list. */
    public final ArrayList<ConfigValue> items;
    /** The same list as list. */
    public final ArrayList<ConfigValue> elements;

    public JsonArray() {
        this(new ArrayList<>());
    }

    public JsonArray(int capacity) {
        this(new ArrayList<>(capacity));
    }

    public JsonArray(ConfigValue... values) {
        this(new ArrayList<>(Arrays.asList(values)));
    }

    public JsonArray(Collection<? extends ConfigValue> values) {
        this(new ArrayList<ConfigValue>(values));
    }

    /**
     * Every public constructor builds a fresh list before this shares it, so the Collection and
     * varargs forms copy their input rather than keep it.
     */
    private JsonArray(ArrayList<ConfigValue> list) {
        this.list = list;
        this.items = list;
        this.elements = list;
    }

    public ConfigValue get(int i) {
        return list.get(i);
    }

    public ConfigValue getAt(int i) {
        return list.get(i);
    }

    public ConfigValue objectAt(int i) {
        return list.get(i);
    }

    public int indexOf(ConfigValue value) {
        return list.indexOf(value);
    }

    public int size() {
        return list.size();
    }

    public int count() {
        return list.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<JsonObject> iterator() {
        // The cast is unchecked: a member that is not a JsonObject fails with ClassCastException
        // only when a loop takes it as one.
        return (Iterator<JsonObject>) (Iterator<?>) list.iterator();
    }

    /** Sorts dictionaries by the value under key: numbers by value, others by their text. */
    public void sort(boolean ascending, String key) {
        // Every member must be a JsonObject or the cast throws ClassCastException. A missing key
        // sorts first when ascending: x absent and y present gives c = -1. Texts compare
        // case-insensitively, so the strings "10" and "9" order with "10" first.
        list.sort((a, b) -> {
            ConfigValue x = ((JsonObject) a).get(key), y = ((JsonObject) b).get(key);
            int c;
            if (x == null || y == null)
                c = x == null ? (y == null ? 0 : -1) : 1;
            else if (x instanceof DataNumber && y instanceof DataNumber)
                c = Double.compare(((DataNumber) x).value, ((DataNumber) y).value);
            else if (x instanceof DateValue && y instanceof DateValue)
                c = ((DateValue) x).date.compareTo(((DateValue) y).date);
            else
                c = x.toString().compareToIgnoreCase(y.toString());
            return ascending ? c : -c;
        });
    }

    @Override
    public ConfigValue copy() {
        // Each member is copied on its own, so changing the copy's members leaves this array
        // untouched.
        JsonArray copy = new JsonArray(list.size());
        for (ConfigValue v : list)
            copy.list.add(v.copy());
        return copy;
    }

    @Override
    public void writeTo(ByteWriter writer) throws IOException {
        // The header carries the member count, then members follow in list order, and the parser
        // reads back exactly that many.
        writer.writeHeader(ByteWriter.ARRAY, list.size());
        for (ConfigValue v : list)
            v.writeTo(writer);
    }

    @Override
    public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        b.append("<array>").append(NEWLINE);
        for (ConfigValue v : list) {
            v.appendTo(b, depth + 1);
            b.append(NEWLINE);
        }
        indent(b, depth);
        b.append("</array>");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JsonArray && list.equals(((JsonArray) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
