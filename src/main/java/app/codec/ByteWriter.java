package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the binary form of property-list values to a stream: each value is a marker byte (its kind in
 * the high four bits, a short length in the low four) followed by its payload, containers by their
 * members in order.
 */
public class ByteWriter {
    static final int DATA = 0x4, STRING = 0x5, UID = 0x8, ARRAY = 0xA, DICT = 0xD;

    private final OutputStream out;

    public ByteWriter(OutputStream out) {
        this.out = out;
    }

    public ByteWriter() {
        this(new ByteArrayOutputStream());
    }

    /** Writes one marker byte that holds a value's kind and length. */
    public void writeLength(int marker) throws IOException {
        out.write(marker);
    }

    /** A marker of the kind with a count: counts of 15 or more follow the marker as four bytes. */
    void writeHeader(int kind, int count) throws IOException {
        if (count < 15) {
            out.write(kind << 4 | count);
        } else {
            out.write(kind << 4 | 0xF);
            out.write(new byte[] {(byte) (count >>> 24), (byte) (count >>> 16), (byte) (count >>> 8), (byte) count});
        }
    }

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    /** The bytes written so far, when this writer writes to memory. */
    public byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
