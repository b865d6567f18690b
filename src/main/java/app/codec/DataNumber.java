/*
 * Holds one property-list number, tagged INTEGER, REAL or BOOLEAN, and keeps it both as a double
 * and as a long so readers can take either without converting. The tag picks the binary marker,
 * the XML element and the text form, so a value that PlistParser reads back keeps its kind.
 */
package app.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A number value: whole, real or boolean. */
public class DataNumber extends ConfigValue {
    public static final int INTEGER = 0, REAL = 1, BOOLEAN = 2;

    public final int type;
    public final double value;
    /** The same as value. */
    public final double doubleValue;
    public final long longValue;

    public DataNumber(long value) {
        this(INTEGER, value, value);
    }

    public DataNumber(int value) {
        this((long) value);
    }

    public DataNumber(double value) {
        // A real keeps its long form truncated toward zero: 2.7 gives longValue 2, and -2.7 gives
        // -2.
        this(REAL, value, (long) value);
    }

    public DataNumber(float value) {
        this((double) value);
    }

    public DataNumber(boolean value) {
        // A boolean is stored as 1 or 0 in both fields, so asBoolean and the numeric getters
        // agree.
        this(BOOLEAN, value ? 1 : 0, value ? 1 : 0);
    }

    private DataNumber(int type, double value, long longValue) {
        this.type = type;
        this.value = value;
        this.doubleValue = value;
        this.longValue = longValue;
    }

    public boolean asBoolean() {
        return value != 0;
    }

    public boolean isTrue() {
        return asBoolean();
    }

    public int intValue() {
        return (int) longValue;
    }

    public String stringValue() {
        switch (type) {
            case BOOLEAN:
                return Boolean.toString(asBoolean());
            case INTEGER:
                return Long.toString(longValue);
            default:
                return Double.toString(value);
        }
    }

    @Override
    public ConfigValue copy() {
        return new DataNumber(type, value, longValue);
    }

    @Override
    public void writeTo(ByteWriter writer) throws IOException {
        // A boolean is a lone marker byte. An integer is marker 0x13 and a real is marker 0x23,
        // each followed by eight big-endian bytes, and PlistParser tells them apart by the
        // marker's high four bits.
        if (type == BOOLEAN) {
            writer.writeLength(asBoolean() ? 0x09 : 0x08);
        } else if (type == INTEGER) {
            writer.writeLength(0x13);
            writer.write(ByteBuffer.allocate(8).putLong(longValue).array());
        } else {
            writer.writeLength(0x23);
            writer.write(ByteBuffer.allocate(8).putDouble(value).array());
        }
    }

    @Override
    public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        if (type == BOOLEAN)
            b.append(asBoolean() ? "<true/>" : "<false/>");
        else if (type == INTEGER)
            b.append("<integer>").append(longValue).append("</integer>");
        else
            b.append("<real>").append(value).append("</real>");
    }

    @Override
    public boolean equals(Object o) {
        // The kind counts, so an INTEGER 1 and a REAL 1.0 are not equal, though both have value
        // 1.0.
        return o instanceof DataNumber && ((DataNumber) o).type == type && ((DataNumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
