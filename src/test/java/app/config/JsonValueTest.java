/*
 * Parses a JSON text with JsonCodec, writes it back and parses it again. It checks that the two
 * trees are equal and that each value keeps its type.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.codec.JsonCodec;
import app.core.ValueNode;
import org.junit.Test;

public class JsonValueTest {
    @Test
    public void textRoundTripKeepsTypesAndValues() {
        // The input holds an integer, a decimal, a string with an escaped quote, a boolean, null
        // and a nested negative number.
        ValueNode root = JsonCodec.parse("{\"a\":[1,2.5,\"x\\\"y\",true,null],\"b\":{\"c\":-3}}");
        ValueNode again = JsonCodec.parse(JsonCodec.write(root));
        assertTrue(root.valueEquals(again));
        // The integer 1 comes back as JSON_LONG, not as a double.
        assertEquals(JsonValue.JSON_LONG, again.getChild("a").get(0).type());
        assertEquals(2.5, again.getChild("a").get(1).doubleValue(), 0);
        assertEquals("x\"y", again.getChild("a").getStringAt(2));
        assertEquals(-3, again.getChild("b").getLong("c"));
        // long 1 and double 1.0 are different values
        assertFalse(new JsonValue(1L).valueEquals(new JsonValue(1.0)));
        // nor is a node equal to an object of another type
        assertFalse(new JsonValue("x").equals("x"));
    }
}
