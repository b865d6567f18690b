/*
 * Checks that BytesValue writes its length marker then the raw bytes, renders as indented hex in
 * XML, and copies into a separate array.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class BytesValueTest {

    @Test
    public void writesMarkerThenBytesAndHexXml() throws Exception {
        BytesValue uid = new BytesValue("UID", new byte[] {0x0a, (byte) 0xff, 0x10});
        ByteWriter writer = new ByteWriter();
        uid.writeTo(writer);
        // three bytes: marker 0x80 + 3 - 1
        assertArrayEquals(new byte[] {(byte) 0x82, 0x0a, (byte) 0xff, 0x10}, writer.toByteArray());

        StringBuilder xml = new StringBuilder();
        // Indent level 1 yields one leading tab; each byte becomes two lowercase hex digits.
        uid.appendTo(xml, 1);
        assertEquals("\t<string>0aff10</string>", xml.toString());
    }

    @Test
    public void copyNeverSharesBytes() {
        BytesValue uid = new BytesValue("UID", new byte[] {1, 2});
        BytesValue copy = (BytesValue) uid.copy();
        assertNotSame(uid.data, copy.data);
        // Confirms a write to the copy leaves the original's first byte at 1.
        copy.data[0] = 9;
        assertEquals(1, uid.data[0]);
    }
}
