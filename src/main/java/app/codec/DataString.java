/*
 * Wraps one string value, writing it as UTF-8 bytes in the binary form and as escaped text inside
 * a string element in XML.
 */
package app.codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A string value. */
public class DataString extends ConfigValue {
    private final String value;

    public DataString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The string read as a whole number, 0 when it is none. */
    public int asInt() {
        // Surrounding whitespace is trimmed first: " 42 " gives 42, while "4.5" or "abc" gives 0.
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    @Override
    public ConfigValue copy() {
        return new DataString(value);
    }

    @Override
    public void writeTo(ByteWriter writer) throws IOException {
        // The header counts bytes, not chars: "é" is one char but two UTF-8 bytes, so its header
        // holds 2.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writer.writeHeader(ByteWriter.STRING, bytes.length);
        writer.write(bytes);
    }

    @Override
    public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        b.append("<string>");
        escape(b, value);
        b.append("</string>");
    }

    /**
     * Escapes only the three characters that would break element text; quotes pass unchanged since
     * its callers place the text only between tags.
     */
    static void escape(StringBuilder b, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<')
                b.append("&lt;");
            else if (c == '>')
                b.append("&gt;");
            else if (c == '&')
                b.append("&amp;");
            else
                b.append(c);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataString && value.equals(((DataString) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
