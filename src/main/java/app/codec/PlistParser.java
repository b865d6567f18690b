/*
 * Reads property-list bytes back into values, choosing the binary reader when the bytes start with
 * the "bplist" tag and an XML pull parser otherwise. The XML path skips to the first value tag
 * inside plist, then readXml descends one element at a time, with nextTag stepping over
 * whitespace. The binary reader takes a marker byte, then its payload, recursing for containers.
 * Both paths turn runtime failures into IOException.
 */
package app.codec;

import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** Reads a property list: the XML form, or the binary form that ByteWriter writes. */
public class PlistParser {
    private static final byte[] BINARY_MAGIC = "bplist".getBytes(StandardCharsets.US_ASCII);

    private PlistParser() {
    }

    /** The root value of the bytes; throws on a malformed or empty property list. */
    public static ConfigValue parse(byte[] bytes) throws IOException {
        if (startsWith(bytes, BINARY_MAGIC))
            return new Binary(ByteBuffer.wrap(bytes, BINARY_MAGIC.length, bytes.length - BINARY_MAGIC.length)).read();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(bytes), null);
            // Loops past the prolog, whitespace and the plist start tag until the first other
            // start tag; input with no such tag, an empty array included, reaches END_DOCUMENT and
            // throws.
            while (parser.next() != XmlPullParser.START_TAG || parser.getName().equals("plist")) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                    throw new IOException("no property-list value");
            }
            return readXml(parser);
        } catch (XmlPullParserException | ParseException | RuntimeException ex) {
            throw new IOException("malformed property list", ex);
        }
    }

    /** The binary form of a value, as parse reads it. */
    public static byte[] toBinary(ConfigValue value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(BINARY_MAGIC);
        value.writeTo(new ByteWriter(out));
        return out.toByteArray();
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        // Input shorter than the tag, empty input included, is taken as XML.
        if (bytes.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
            if (bytes[i] != prefix[i])
                return false;
        return true;
    }

    /** Reads the value whose start tag the parser is on, leaving it on the value's end tag. */
    private static ConfigValue readXml(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                JsonObject dict = new JsonObject();
                String key = null;
                // Keys and values alternate. A value before any key throws, a key followed by
                // another key drops the first, and a repeated key keeps the later value. The loop
                // ends on the dict's end tag.
                while (nextTag(parser) == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("key")) {
                        key = parser.nextText();
                    } else {
                        if (key == null)
                            throw new XmlPullParserException("value without a key");
                        dict.map.put(key, readXml(parser));
                        key = null;
                    }
                }
                return dict;
            }
            case "array": {
                JsonArray array = new JsonArray();
                while (nextTag(parser) == XmlPullParser.START_TAG)
                    array.list.add(readXml(parser));
                return array;
            }
            case "true":
            case "false":
                // Moves onto the empty element's end tag, keeping readXml's rule that it returns
                // on the value's end tag.
                nextTag(parser);
                return new DataNumber(tag.equals("true"));
            case "integer":
                return new DataNumber(Long.parseLong(parser.nextText().trim()));
            case "real":
                return new DataNumber(Double.parseDouble(parser.nextText().trim()));
            case "string":
                return new DataString(parser.nextText());
            case "date":
                return new DateValue(DateValue.isoFormat().parse(parser.nextText().trim()));
            case "data":
                // Whitespace is removed first, so data split over several lines decodes as one
                // run.
                return new GeoValue(Base64.decode(parser.nextText().replaceAll("\\s", ""), Base64.DEFAULT));
            default:
                throw new XmlPullParserException("unknown property-list tag " + tag);
        }
    }

    private static int nextTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event;
        do {
            event = parser.next();
        } while (event == XmlPullParser.TEXT && parser.isWhitespace());
        if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG)
            throw new XmlPullParserException("tag expected");
        return event;
    }

    private static class Binary {
        private final ByteBuffer in;

        Binary(ByteBuffer in) {
            this.in = in;
        }

        ConfigValue read() throws IOException {
            try {
                return readValue();
            } catch (RuntimeException ex) {
                throw new IOException("malformed property list", ex);
            }
        }

        private int count(int marker) {
            // The low four bits hold the count, and 15 means a four-byte big-endian count follows,
            // matching writeHeader: a 20-byte string reads as 0x5F, then 00 00 00 14.
            int count = marker & 0xF;
            return count < 15 ? count : in.getInt();
        }

        private byte[] bytes(int length) {
            byte[] b = new byte[length];
            // A length beyond the remaining bytes throws BufferUnderflowException, and a negative
            // one throws NegativeArraySizeException; read wraps both as IOException.
            in.get(b);
            return b;
        }

        private ConfigValue readValue() throws IOException {
            int marker = in.get() & 0xFF;
            switch (marker >> 4) {
                case 0x0:
                    // Of kind 0, only 0x08 (false) and 0x09 (true) are known; other markers fall
                    // through to the throw below.
                    if (marker == 0x08 || marker == 0x09)
                        return new DataNumber(marker == 0x09);
                    break;
                case 0x1:
                    // The low four bits are not checked here; an integer or real is read as eight
                    // bytes, as DataNumber writes them.
                    return new DataNumber(in.getLong());
                case 0x2:
                    return new DataNumber(in.getDouble());
                case 0x3:
                    return new DateValue(DateValue.toDate(in.getDouble()));
                case ByteWriter.DATA:
                    return new GeoValue(bytes(count(marker)));
                case ByteWriter.STRING:
                    return new DataString(new String(bytes(count(marker)), StandardCharsets.UTF_8));
                case ByteWriter.UID:
                    // The low four bits hold the byte length minus one, so marker 0x80 reads one
                    // byte.
                    return new BytesValue("UID", bytes((marker & 0xF) + 1));
                case ByteWriter.ARRAY: {
                    int n = count(marker);
                    JsonArray array = new JsonArray(n);
                    for (int i = 0; i < n; i++)
                        array.list.add(readValue());
                    return array;
                }
                case ByteWriter.DICT: {
                    int n = count(marker);
                    JsonObject dict = new JsonObject();
                    for (int i = 0; i < n; i++) {
                        // Keys are read as full values and taken by toString, which for a string
                        // value is its text.
                        String key = readValue().toString();
                        dict.map.put(key, readValue());
                    }
                    return dict;
                }
            }
            throw new IOException("unknown marker " + marker);
        }
    }
}
