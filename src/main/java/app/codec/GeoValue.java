package app.codec;

import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

/** A data value: raw bytes, such as the packed records of a track. */
public class GeoValue extends ConfigValue {
    public final byte[] bytes;
    /** The same as bytes. */
    public final byte[] data;

    public GeoValue(byte[] bytes) {
        this.bytes = bytes;
        this.data = bytes;
    }

    /** For subclasses that keep their own fields in place of bytes. */
    protected GeoValue() {
        this(new byte[0]);
    }

    @Override
    public ConfigValue copy() {
        return new GeoValue(bytes.clone());
    }

    @Override
    public void writeTo(ByteWriter writer) throws IOException {
        writer.writeHeader(ByteWriter.DATA, bytes.length);
        writer.write(bytes);
    }

    @Override
    public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        b.append("<data>").append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append("</data>");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoValue && Arrays.equals(bytes, ((GeoValue) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
