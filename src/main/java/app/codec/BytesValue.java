/*
 * Holds a tagged byte array as a configuration value. It writes the array as an offset length
 * followed by the raw bytes, and renders it as lowercase hex between string markers.
 */
package app.codec;

import java.io.IOException;

public class BytesValue extends ConfigValue {
    public final String tag;
    public final byte[] data;
   
  public BytesValue(String tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

  @Override
  public ConfigValue copy() {
    // Clones the array so the copy's bytes change independently of this one, while the tag string
    // is shared.
    return new BytesValue(tag, data.clone());
  }

  @Override
  public Object clone() {
    return new BytesValue(tag, data.clone());
  }

    @Override
  public void writeTo( ByteWriter writer) throws IOException {
        // the length is written offset by 127
        int length = data.length + 128 - 1;
    // For example, a 5-byte array writes a length of 132, and an empty array writes 127.
    writer.writeLength(length);
    writer.write(data);
    }

    @Override
  public void appendTo(StringBuilder b, int depth) {
        indent(b, depth);
        b.append("<string>");
        for (int i = 0; i < data.length; ++i) {
            // two hex digits per byte
            int v = data[i] & 0xff;
            // A byte of -1 masks to 255 and prints as ff, and the zero pad makes 10 print as 0a.
            if (v < 16)
                b.append('0');
            b.append(Integer.toHexString(v));
        }
        b.append("</string>");
    }
}
