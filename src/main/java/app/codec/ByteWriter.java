package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the binary form of property-list values to a stream. */
public class ByteWriter {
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

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    /** The bytes written so far, when this writer writes to memory. */
    public byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
