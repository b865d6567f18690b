/*
 * Writes an InviteRule with a code, a recurring flag, a circle location and an action into a
 * JsonValue node. It then reads the node into a new rule and checks that each value comes back.
 */
package app.config;

import static org.junit.Assert.assertEquals;

import app.geo.GeoFactory;
import org.junit.Test;

public class InviteRuleTest {
    @Test
    public void ruleRoundTripKeepsCircleAndAction() {
        InviteRule rule = new InviteRule();
        rule.inviteCode = "AB-12";
        rule.recurring = true;
        rule.location = GeoFactory.create(46.5, 7.25, 150.7, null);
        rule.action = new ActionConfig();
        rule.action.url = "https://hook.example/";
        JsonValue node = new JsonValue(JsonValue.JSON_OBJECT);
        rule.writeTo(node, 0);

        InviteRule back = new InviteRule();
        back.readFrom(node);
        assertEquals("AB-12", back.inviteCode);
        assertEquals(true, back.recurring);
        assertEquals(7.25, back.getLocation().getLongitude(), 0);
        // The radius 150.7 comes back exactly, with no rounding.
        assertEquals(150.7, back.getLocation().getRadius(), 0);
        assertEquals("https://hook.example/", back.action.url);
        // An action written without headers reads back with an empty header list.
        assertEquals(0, back.action.headers.size());
    }
}
