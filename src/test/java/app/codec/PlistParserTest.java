/*
 * Round-trips one dictionary holding text with XML-special characters, an integer, a real, a
 * boolean, a date, a GeoValue of bytes, a 20-item array and an empty dictionary through both the
 * XML and the binary plist form. It then checks that empty or malformed input raises IOException
 * and that typed getters and JsonArray.sort behave.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the value model needs none of the app
public class PlistParserTest {

    private static JsonObject sample() {
        JsonObject dict = new JsonObject();
        dict.putString("name", "Lift <A> & B");
        dict.set("count", 42);
        dict.set("scale", 0.5);
        dict.set("open", true);
        dict.putDate("when", new Date(1700000000000L));
        dict.put("bytes", new GeoValue(new byte[] {1, 2, 3}));
        JsonArray list = new JsonArray();
        for (int i = 0; i < 20; i++)
            list.list.add(new DataString("item " + i));
        dict.put("list", list);
        dict.put("empty", new JsonObject());
        return dict;
    }

    @Test
    public void xmlAndBinaryFormsReadBackEqual() throws IOException {
        JsonObject dict = sample();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
        dict.appendTo(xml, 0);
        xml.append("\n</plist>");
        assertEquals(dict, PlistParser.parse(xml.toString().getBytes(StandardCharsets.UTF_8)));
        assertEquals(dict, PlistParser.parse(PlistParser.toBinary(dict)));
        // A zero tolerance holds because 0.5 is exact in binary floating point; the real must
        // survive the binary form unchanged.
        assertEquals(0.5, ((JsonObject) PlistParser.parse(PlistParser.toBinary(dict))).getDouble("scale"), 0);
    }

    @Test
    public void malformedOrEmptyInputThrows() {
        assertThrows(IOException.class, () -> PlistParser.parse(new byte[0]));
        assertThrows(IOException.class, () -> PlistParser.parse("<plist><dict><key>a</key>".getBytes()));
        assertThrows(IOException.class, () -> PlistParser.parse("<plist><dict><integer>1</integer></dict></plist>".getBytes()));
        // Seven bytes beginning with the binary magic are far shorter than a binary plist's
        // 32-byte trailer.
        assertThrows(IOException.class, () -> PlistParser.parse(new byte[] {'b', 'p', 'l', 'i', 's', 't', (byte) 0xA3}));
    }

    @Test
    public void typedGettersConvertAndSortOrders() {
        JsonObject dict = sample();
        assertEquals("42", dict.getString("count"));
        assertEquals(42, dict.getInt("count"));
        assertEquals(true, dict.getBool("open"));
        assertEquals(null, dict.getString("missing"));
        JsonArray lifts = new JsonArray();
        for (String name : new String[] {"b", "C", "a"}) {
            JsonObject lift = new JsonObject();
            lift.putString("name", name);
            lifts.list.add(lift);
        }
        // Ascending order turns b, C, a into a, b, C, which is case-insensitive; by character code
        // C would sort before a.
        lifts.sort(true, "name");
        assertEquals("a", ((JsonObject) lifts.get(0)).getString("name"));
        assertEquals("C", ((JsonObject) lifts.get(2)).getString("name"));
        // Descending reverses it to C, b, a.
        lifts.sort(false, "name");
        assertEquals("C", ((JsonObject) lifts.get(0)).getString("name"));
    }
}
